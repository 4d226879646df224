/*
 * Stores three boolean flags per account, each false until it is first set.
 */
package lv.inbox.mailapp.util;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept per account, in a preferences file named after the account.
 */
public class UserPrefs {

    private static final String KEY_IS_PLUS = "is_plus";
    private static final String KEY_CALENDAR_PERMISSION_ASKED = "calendar_permission_asked";
    private static final String KEY_REGISTERED_WITH_GCM = "registered_with_gcm";

    private final SharedPreferences prefs;

    public UserPrefs(Context context, Account account) {
        // The file name includes account.name, so settings are split by account; a renamed account
        // starts again with defaults.
        prefs = context.getSharedPreferences(UserPrefs.class.getName() + "." + account.name, Context.MODE_PRIVATE);
    }

    public void setIsPlus(boolean plus) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read right after a set sees the new value.
        prefs.edit().putBoolean(KEY_IS_PLUS, plus).apply();
    }

    public boolean isPlus() {
        return prefs.getBoolean(KEY_IS_PLUS, false);
    }

    public void setCalendarPermissionAsked(boolean asked) {
        prefs.edit().putBoolean(KEY_CALENDAR_PERMISSION_ASKED, asked).apply();
    }

    public boolean isCalendarPermissionAsked() {
        return prefs.getBoolean(KEY_CALENDAR_PERMISSION_ASKED, false);
    }

    public void setRegisteredWithGCM(boolean registered) {
        prefs.edit().putBoolean(KEY_REGISTERED_WITH_GCM, registered).apply();
    }

    public boolean isRegisteredWithGCM() {
        return prefs.getBoolean(KEY_REGISTERED_WITH_GCM, false);
    }

    /**
     * Lets callers obtain per-account prefs without holding a Context.
     */
    public interface Factory {
        UserPrefs create(Account account);
    }
}
