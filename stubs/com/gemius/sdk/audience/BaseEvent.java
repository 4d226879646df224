// Stand-in for the Gemius SDK (not served here); see com.gemius.sdk.Config.
package com.gemius.sdk.audience;

import java.util.HashMap;
import java.util.Map;

public class BaseEvent {
    public enum EventType { FULL_PAGEVIEW }

    private EventType type;
    private final Map<String, String> extra = new HashMap<>();

    public void setEventType(EventType type) {
        this.type = type;
    }

    public void addExtraParameter(String key, String value) {
        extra.put(key, value);
    }

    public void sendEvent() {
    }
}
