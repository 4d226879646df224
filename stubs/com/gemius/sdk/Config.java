// Stand-in for the Gemius SDK (vendor repository, not served here). Audience hits go nowhere;
// the SDK user agent is the platform's default one.
package com.gemius.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Config {

    public interface UserAgentCallback {
        void onUserAgentResolved(String userAgent);
    }

    public static void setAppInfo(String name, String version) {
    }

    public static void setLoggingEnabled(boolean enabled) {
    }

    public static void getSdkUserAgent(Context context, UserAgentCallback callback) {
        String ua = System.getProperty("http.agent", "");
        new Handler(Looper.getMainLooper()).post(() -> callback.onUserAgentResolved(ua));
    }
}
