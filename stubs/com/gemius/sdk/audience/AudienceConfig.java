// Stand-in for the Gemius SDK (not served here); see com.gemius.sdk.Config.
package com.gemius.sdk.audience;

public class AudienceConfig {
    private static final AudienceConfig INSTANCE = new AudienceConfig();

    public static AudienceConfig getSingleton() {
        return INSTANCE;
    }

    public void setScriptIdentifier(String id) {
    }

    public void setHitCollectorHost(String host) {
    }
}
