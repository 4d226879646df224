// Stand-in for the Gemius SDK (not served here); see com.gemius.sdk.Config.
package com.gemius.sdk.audience;

import android.content.Context;

public class AudienceEvent extends BaseEvent {
    public AudienceEvent(Context context) {
    }
}
