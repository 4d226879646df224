/*
 * Stores the time feedback was sent, as System.currentTimeMillis(), under KEY_FEEDBACK_SENT in the
 * app-private PREFS file.
 */
package lv.inbox.mailapp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when the user last sent feedback, in its own preferences file.
 */
public class TimedFeedbackRequester {

    public static final String PREFS = "TimedFeedbackRequester";
    public static final String KEY_FEEDBACK_SENT = "feedback_sent_at";

    private final SharedPreferences prefs;

    public TimedFeedbackRequester(Activity activity) {
        prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setFeedbackHasBeenSent() {
        // apply returns at once and persists asynchronously; a later call overwrites the earlier
        // time.
        prefs.edit().putLong(KEY_FEEDBACK_SENT, System.currentTimeMillis()).apply();
    }
}
