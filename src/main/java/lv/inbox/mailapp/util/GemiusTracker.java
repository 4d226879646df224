/*
 * Sends audience-measurement page views through the Gemius SDK. init sets the app info, the script
 * identifier and a hit collector host built from string resources. track sends one full page-view
 * event per call, tagged with the activity's gemiusId as the screen parameter.
 */
package lv.inbox.mailapp.util;

import android.content.Context;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;

public class GemiusTracker {

    public static void init(Context context) {
        Config.setAppInfo("pk.inbox.mailapp", "6.9.30");
        AudienceConfig.getSingleton().setScriptIdentifier(context.getString(R.string.gemiusCode));
        AudienceConfig.getSingleton().setHitCollectorHost("https://" + context.getString(R.string.gemiusPrefix) + ".hit.gemius.pl");
    }

    public static void track(AppStateFragmentActivity activity) {
        Config.setLoggingEnabled(false);
        // Before each event, this replaces the app name set in init with the gemiusId string
        // resource, and the line above turns SDK logging off.
        Config.setAppInfo(activity.getString(R.string.gemiusId), "6.9.30");
        AudienceEvent event = new AudienceEvent(activity);
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        event.addExtraParameter("screen", activity.gemiusId());
        event.sendEvent();
    }
}
