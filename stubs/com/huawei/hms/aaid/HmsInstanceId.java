// Stand-in for com.huawei.hms:push (not served): hands out this install's HMS push token, a
// random one made once per process.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {

    private static final HmsInstanceId INSTANCE = new HmsInstanceId();
    private final String token = "hms-" + UUID.randomUUID();

    public static HmsInstanceId getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Never throws here, and both arguments are ignored.
     */
    public String getToken(String appId, String scope) throws ApiException {
        return token;
    }
}
