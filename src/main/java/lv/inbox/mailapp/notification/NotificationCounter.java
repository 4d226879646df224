/*
 * Keeps the count in a private SharedPreferences file named after the class. incr adds one per
 * notification, updateBadge shows a count on the launcher icon, and reset sets the count to zero
 * and clears the badge.
 */
package lv.inbox.mailapp.notification;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Counts the new-mail notifications since the user last cleared them, and shows that count on
 * the launcher icon unless badges are off in the settings.
 */
public class NotificationCounter {

    private static final String KEY_COUNT = "count";

    private final Context context;

    public NotificationCounter(Context context) {
        this.context = context;
    }

    /**
     * @return the count including this notification (1 for the first)
     */
    public int incr() {
        // Locks on the class, not the instance, so each read and write of the count stays paired
        // across all NotificationCounter objects in the process.
        synchronized (NotificationCounter.class) {
            int count = getPrefs().getInt(KEY_COUNT, 0) + 1;
            // commit writes synchronously, so the next incr reads the new value.
            getPrefs().edit().putInt(KEY_COUNT, count).commit();
            return count;
        }
    }

    public void reset() {
        getPrefs().edit().putInt(KEY_COUNT, 0).commit();
        ShortcutBadger.removeCount(context);
    }

    public void updateBadge(Notification notification, int count) {
        // The badge setting is read on every call, so a settings change applies to the next
        // notification.
        if (new Prefs(context, new AppConf(context)).badge() != Prefs.BADGE_OFF) {
            ShortcutBadger.applyNotification(context, notification, count);
        }
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(NotificationCounter.class.getName(), Context.MODE_PRIVATE);
    }
}
