/*
 * Stand-in for Huawei HMS Core's com.huawei.hms.api.HuaweiApiAvailability, which no registry here
 * serves. This host has no HMS Core, so the check always answers SERVICE_MISSING.
 */
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
