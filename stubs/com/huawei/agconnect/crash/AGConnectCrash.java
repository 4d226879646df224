// Stand-in for Huawei AppGallery Connect crash reporting (com.huawei.agconnect:agconnect-crash,
// not served here). Nothing is collected.
package com.huawei.agconnect.crash;

public class AGConnectCrash {
    private static final AGConnectCrash INSTANCE = new AGConnectCrash();

    public static AGConnectCrash getInstance() {
        return INSTANCE;
    }

    public void enableCrashCollection(boolean enable) {
    }

    public void setUserId(String userId) {
    }
}
