// Stand-in for Google Analytics (not served here); see GoogleAnalytics. Hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setSampleRate(double rate) {
    }

    public void setAnonymizeIp(boolean anonymize) {
    }

    public void setScreenName(String name) {
    }

    public void send(Map<String, String> hit) {
    }
}
