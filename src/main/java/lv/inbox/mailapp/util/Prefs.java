/*
 * Reads and writes app settings kept in two SharedPreferences stores. The named store
 * SHARED_PREFS, reached through getPrefs, holds install state: the active user, per-account access
 * tokens, the push registration id, pending row ids, the badge mode and re-registration deadlines.
 * The default preference store, reached through getGlobalPrefs, holds user-facing settings such as
 * theme, quiet time, images, avatars and attachment path. Both stores are opened lazily and cached
 * in fields. Account lookups go through AccountManager with the account type from AppConf, and
 * currentAccount combines the stored active user with getSelectedAccount, showing a picker dialog
 * when no account can be settled on automatically.
 */
package lv.inbox.mailapp.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import lv.inbox.auth.AccountArrayAdapter;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.rest.model.TimeRange;

import me.leolin.shortcutbadger.ShortcutBadger;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class Prefs {
    private static final String TAG = Prefs.class.getName();

    /**
     * Keys for the named store carry this class's fully qualified name as a prefix; SHARED_PREFS
     * itself is used as the store's file name.
     */
    public static final String ACTIVE_USER = Prefs.class.getName() + ".ACTIVE_USER";
    public static final String SHARED_PREFS = Prefs.class.getName() + ".SHARED_PREFS";
    public static final String ACCESS_TOKEN = Prefs.class.getName() + ".ACCESS_TOKEN";
    public static final String THRESHOLD = Prefs.class.getName() + ".THRESHOLD_PREF";
    public static final String REGID = Prefs.class.getName() + ".REGID";
    public static final String PENDING_ROWS = Prefs.class.getName() + ".PENDING_ROWS";
    public static final String LOCAL_CONTACT_STORAGE  = Prefs.class.getName() + ".LOCAL_CONTACT_STORAGE";
    public static final String IS_ADS_ENABLED  = Prefs.class.getName() + ".IS_ADS_ENABLED";
    public static final String USE_REMOTE_SIG  = Prefs.class.getName() + ".USE_REMOTE_SIG";

    public static final String NEW_EMAIL = "mailapp.new_mail";

    /**
     * Unprefixed keys; the ones used in this class are read from the default preference store,
     * except KEY_BADGE, which lives in the named store.
     */
    public static final String ZOOM_CONTROLS = "zoom_controls";
    public static final String KEY_LIST_COMPACT_MODE = "compact_message_list";
    public static final String MESSAGE_KEY_LIST_COMPACT_MODE = "message_list_compact_mode";
    public static final String KEY_BADGE = "badge";
    public static final String KEY_SHOW_IMAGES = "show_images";
    public static String KEY_PUSH_ENABLED = "push_enabled";
    public static String KEY_QUIET_ENABLED = "quiet_time_enabled";
    /**
     * getQuietTime reads only the *_ANDROIDX quiet-time keys, as minutes since midnight;
     * KEY_QUIET_FROM and KEY_QUIET_TO are not read in this class.
     */
    public static String KEY_QUIET_FROM_ANDROIDX = "quiet_time_starts_androidx";
    public static String KEY_QUIET_FROM = "quiet_time_starts";
    public static String KEY_QUIET_TO = "quiet_time_ends";
    public static String KEY_QUIET_TO_ANDROIDX = "quiet_time_ends_androidx";
    public static String KEY_NOTIFICATION_TONE = "pref_ringtone";
    public static String KEY_ATTACHMENT_PATH = "attachment_path";
    public static String KEY_THEME = "theme";
    public static String KEY_ENABLE_DEBUG = "enable_debug_logging";
    public static String THEME_DARK = "dark";
    public static String THEME_LIGHT = "light";
    public static final String DEFAULT_AVATAR_STYLE = "pref_default_avatar_style";
    public static final String AVATAR_STYLE = "avatar_style";

    /**
     * WIFI_ONLY
     */
    public static int ATTACHMENT_DATA_NETWORK_WIFI_ONLY = 0;
    /**
     * WIFI_AND_MOBILE
     */
    public static int ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE = 1;

    /**
     * An account whose stored domain_id equals this value counts as an EU domain, and one above it
     * counts as a specific-domain subscription.
     */
    public static final int EU_DOMAIN = 82;

    /**
     * Values stored under KEY_BADGE; badge() falls back to BADGE_RECENT when nothing is stored.
     */
    public static final int BADGE_OFF = 0;
    public static final int BADGE_UNREAD = 1;
    public static final int BADGE_RECENT = 2;

    public static final String CLEAR_CACHE = "clear_cache";

    /**
     * Static, so an account can be dropped without an injected instance; both writes use commit
     * and are on disk when the method returns.
     */
    public static void dropDataForAccount(Context context, Account account) {
        // The account's own settings (UserPrefs), and the active user when it is this account.
        context.getSharedPreferences(UserPrefs.class.getName() + "." + account.name, Context.MODE_PRIVATE)
                .edit().clear().commit();
        // Opens SHARED_PREFS in the same mode getPrefs uses on newer platforms, so the removal
        // lands in the store the instance methods read.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_MULTI_PROCESS);
        if (account.name.equals(prefs.getString(ACTIVE_USER, null))) {
            prefs.edit().remove(ACTIVE_USER).commit();
        }
    }

    /**
     * One hour, the minimum spacing between true answers from haveToReregisterWithGCM for the same
     * user.
     */
    private static final long GCM_REREGISTRATION_THRESHOLD_NOTIFICATIONS_MILISECONDS = 3600 * 1000;


    /**
     * Callback for getSelectedAccount: onAccountReceived when one account is settled on,
     * selectActiveAccount when the user has to choose.
     */
    public interface SelectedAccountListener {
        void onAccountReceived(Account account);
        void selectActiveAccount(Account[] accounts);
    }

    /**
     * Appends to a comma-separated list under PENDING_ROWS; stored "5" followed by
     * putPendingRowId(9) gives "5,9". A repeated id is appended again.
     */
    public void putPendingRowId(long rowid) {
        String pids = getPrefs().getString(PENDING_ROWS, null);
        if (pids != null)
            getPrefs().edit().putString(PENDING_ROWS, pids + "," + rowid).commit();
        else
            getPrefs().edit().putString(PENDING_ROWS, Long.toString(rowid)).commit();
    }

    public void deletePendingRowids() {
        getPrefs().edit().remove(PENDING_ROWS).commit();
    }

    /**
     * Returns an empty array when nothing is stored. Entries that fail to parse are skipped
     * silently, so "5,x,9" yields [5, 9].
     */
    public long[] getPendingRowIds() {
        String pending = getPrefs().getString(PENDING_ROWS, null);
        if (pending == null)
            return new long[] {};

        ArrayList<Long> rowids = new ArrayList<Long>();
        String[] splitted = pending.split(",");
        for (int i = 0 ; i < splitted.length; i++) {
            try {
                rowids.add(Long.parseLong(splitted[i]));
            } catch (Exception e) {
            }
        }

        // Unboxes the parsed ids into a primitive array of the same length.
        long[] lrowids = new long[rowids.size()];
        for (int i = 0 ; i < lrowids.length; i++) {
            lrowids[i] = rowids.get(i);
        }

        return lrowids;
    }

    /**
     * Returns true at once when there is no registration id for the current app version code and
     * push is enabled. Otherwise it throttles per user. If the stored deadline has passed, it
     * moves the deadline to now plus one hour and returns true; otherwise it returns false. With
     * nothing stored, 0 is read, now+3600000 is saved and true is returned, and a call ten minutes
     * later returns false.
     */
    public boolean haveToReregisterWithGCM(String usr) {
        if (getRegId() == null && isPushEnabled()) {
            return true;
        }

        long currTime = System.currentTimeMillis();
        // The deadline key includes the user name, so each account is throttled separately.
        String key = "GCM_REREGISTRATION_THRESHOLD_NOTIFICATIONS_MILISECONDS_KEY." + usr;
        long tresholdTime = getPrefs().getLong(key, 0);
        if (tresholdTime < currTime) {
            long newTreshHold = currTime + GCM_REREGISTRATION_THRESHOLD_NOTIFICATIONS_MILISECONDS;
            getPrefs().edit().putLong(key, newTreshHold).commit();

            return true;
        } else {
            return false;
        }
    }

    public void setIsLocalContactStorage(boolean isLocal) {
        getPrefs().edit().putBoolean(LOCAL_CONTACT_STORAGE, isLocal).commit();
    }

    public void removeActiveUser() {
        getPrefs().edit().remove(ACTIVE_USER).commit();
    }

    /**
     * The caller supplies the value returned when the flag was never set.
     */
    public boolean isAdsEnabled(boolean defaultValue) {
        return getPrefs().getBoolean(IS_ADS_ENABLED, defaultValue);
    }

    public void setAdsEnabled(boolean isEnabled) {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putBoolean(IS_ADS_ENABLED, isEnabled);
        e.commit();
    }

    /**
     * Defaults to true when USE_REMOTE_SIG was never written.
     */
    public boolean useRemoteSignature() {
        return getPrefs().getBoolean(USE_REMOTE_SIG, true);
    }

    public int badge() {
        return getPrefs().getInt(KEY_BADGE, BADGE_RECENT);
    }
    /**
     * Choosing BADGE_OFF also clears any count already shown on the launcher icon before the value
     * is saved.
     */
    public void setBadge(int value) {
        if (value == Prefs.BADGE_OFF) {
            ShortcutBadger.removeCount(context);
        }
        SharedPreferences.Editor e = getPrefs().edit();
        e.putInt(KEY_BADGE, value);
        e.commit();
    }

    /**
     * Created on first use by getPrefs and getGlobalPrefs; read them through those methods, since
     * the fields start out null.
     */
    private SharedPreferences prefs;
    private SharedPreferences globalPrefs;
    private Context context;
    private final AppConf appConf;

    private Gson gson = new Gson();

    @Inject
    public Prefs(Context ctx, AppConf appConf) {
        context = ctx;
        this.appConf = appConf;
    }

    /**
     * The key is prefixed with the app version code, so after an update this returns null until
     * storeRegId runs again, which makes haveToReregisterWithGCM return true.
     */
    public String getRegId() {
        return getPrefs().getString(AndroidUtils.getAppVerionCode(context) + "." + REGID, null);
    }

    public void storeRegId(String regId) {
        getPrefs().edit().putString(AndroidUtils.getAppVerionCode(context) + "." + REGID, regId).commit();
    }

    /**
     * Removes the registration id stored under every version code by matching any key that ends in
     * ".REGID", then commits once.
     */
    public void removeRegId() {
        Map<String, ?> all = getPrefs().getAll();
        SharedPreferences.Editor prefsEditor = getPrefs().edit();

        for (Map.Entry<String, ?> pref : all.entrySet()) {
            if (pref.getKey().endsWith("." + REGID))
                prefsEditor.remove(pref.getKey());
        }
        prefsEditor.commit();
    }

    public long getThreshold() {
        return getPrefs().getLong(THRESHOLD, 0);
    }

    public void storeThreshold(long timestamp) {
        getPrefs().edit().putLong(THRESHOLD, timestamp).commit();
    }

    /**
     * The setting is a string of seconds, so the default "60" gives 60000 ms; a non-numeric value
     * makes Integer.parseInt throw.
     */
    public long getThresholdBetweenNotificationsMiliseconds() {
        String seconds = getGlobalPrefs().getString("ringtone_threshold", "60");
        return Integer.parseInt(seconds) * 1000;
    }

    public void setActiveUser(String email) {
        getPrefs().edit().putString(ACTIVE_USER, email).commit();
    }

    /**
     * True only when the account's mail_plus user data is exactly the string "mail_plus"; missing
     * data gives false.
     */
    public boolean isMailPlusAccount(Account account) {
        return AccountManager.get(context).getUserData(account, "mail_plus") != null &&
                AccountManager.get(context).getUserData(account, "mail_plus").equals("mail_plus");
    }

    public Account[] getAllAccounts() {
        return AccountManager.get(context).getAccountsByType(appConf.getAccountType());
    }

    /**
     * All three must hold: Google Play services reports SUCCESS, AppConf has a non-empty purchase
     * id, and the account's domain id is not above EU_DOMAIN.
     */
    public boolean needToShowMailPlusDialog(Account account) {
        // disable Mail+ for eu domain high domains with specific domains
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS &&
                !appConf.getPurchaseId().isEmpty() &&
                !isEuSpecificDomainSubscription(account);
    }

    /**
     * A domain_id of "83" gives true here, while "82" gives false here but true in isEuDomain.
     */
    public boolean isEuSpecificDomainSubscription(Account account) {
        return domainId(account) > EU_DOMAIN;
    }
    public boolean isEuDomain(Account account) {
        return domainId(account) == EU_DOMAIN;
    }

    /**
     * 0 until the user data sync has stored the account's domain id, so Settings opens before it.
     */
    private int domainId(Account account) {
        String domainId = AccountManager.get(context).getUserData(account, "domain_id");
        // A missing value maps to 0, which is below EU_DOMAIN, so both EU checks return false for
        // it.
        return domainId == null ? 0 : Integer.parseInt(domainId);
    }


    /**
     * Emits the account to use and never calls onCompleted or onError. With a stored active user,
     * it emits an Account built from that name without checking AccountManager. Otherwise it
     * passes every account of the app's type to getSelectedAccount. When no account can be chosen
     * that way, it shows a picker dialog on context, which needs a context able to host a dialog
     * and a subscription running on the UI thread.
     */
    public Observable<Account> currentAccount() {
        return Observable.create(new Observable.OnSubscribe<Account>() {
            @Override
            public void call(final Subscriber<? super Account> sub) {
                if (Prefs.this.getActiveUser() != null) {
                    sub.onNext(new Account(Prefs.this.getActiveUser(), appConf.getAccountType()));
                } else {
                    Account[] accounts = AccountManager.get(context).getAccountsByType(appConf.getAccountType());
                    // The active user is null on this branch, so getSelectedAccount settles on its
                    // own only when exactly one account exists; with zero or several, it calls
                    // selectActiveAccount.
                    Prefs.this.getSelectedAccount(accounts, new SelectedAccountListener() {
                        @Override
                        public void onAccountReceived(Account account) {
                            sub.onNext(account);
                        }

                        @Override
                        public void selectActiveAccount(final Account[] accounts) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.select_account);
                            AccountArrayAdapter adapter = new AccountArrayAdapter(context);
                            adapter.addAll(accounts);
                            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Saving the pick as the active user means later subscriptions
                                    // take the stored-user branch and skip the dialog.
                                    Account account = adapter.getItem(which);
                                    setActiveUser(account.name);
                                    onAccountReceived(account);
                                }
                            });
                            builder.create().show();
                        }
                    });
                }
            }
        });
    }

    public String getActiveUser() {
        return getPrefs().getString(ACTIVE_USER, null);
    }

    /**
     * Reports its result synchronously through the listener. A single account is returned whatever
     * the stored active user is. Otherwise the account whose name matches the active user is
     * returned, and if none matches, even for an empty array, selectActiveAccount gets the whole
     * array.
     */
    public void getSelectedAccount(Account[] accounts, SelectedAccountListener onAccountSelected) {
        if (accounts.length == 1) {
            onAccountSelected.onAccountReceived(accounts[0]);
        } else {
            boolean found = false;
            for (Account account : accounts) {
                if (account.name.equals(getActiveUser())) {
                    onAccountSelected.onAccountReceived(account);
                    found = true;
                    break;
                }
            }
            if (!found) {
                onAccountSelected.selectActiveAccount(accounts);
            }
        }
    }

    /**
     * Each account's token is stored under ACCESS_TOKEN, a dot and the account name; returns null
     * when none is stored.
     */
    public String getAccessTokenForAccount(String name) {
        return getPrefs().getString(ACCESS_TOKEN  + "." + name, null);
    }

    public void setAccessTokenForAccount(String name, String accessToken) {
        getPrefs().edit().putString(ACCESS_TOKEN  + "." + name, accessToken).commit();
    }
    public void removeAccessTokenForAccount(String name) {
        getPrefs().edit().remove(ACCESS_TOKEN  + "." + name).commit();

    }

    /**
     * Wipes the whole named store, including active user, tokens, registration ids and pending
     * rows, but leaves the default preference store untouched.
     */
    public void clear() {
        getPrefs().edit().clear().commit();
    }

    /**
     * Both branches point at the public Downloads directory; on platforms where isPost9 is true
     * the absolute path is returned, otherwise getPath.
     */
    public String getSaveAttachmentDefaultPath() {
        return AndroidUtils.isPost9() ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() :
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    /**
     * Falls back to the Downloads default when the setting is missing and also when it does not
     * start with "/"; a stored "sdcard/x", for example, is ignored.
     */
    public String getSaveAttachmentPath() {
        String prefPath = getGlobalPrefs().getString(KEY_ATTACHMENT_PATH, getSaveAttachmentDefaultPath());
        Timber.tag(TAG).d("getSaveAttachmentPath.prefPath=" + prefPath);
        // dont allow invalid paths
        if (!prefPath.startsWith("/")) {
            return getSaveAttachmentDefaultPath();
        }

        return prefPath;
    }

    public void setSaveAttachmentPath(String path) {
        getGlobalPrefs().edit().putString(KEY_ATTACHMENT_PATH, path).commit();
    }

    /**
     * Platforms where isPreJB is true always get the light theme. Otherwise the stored name picks
     * the style, and "light" or any unknown name falls to the default branch.
     */
    public int getTheme() {
        if (AndroidUtils.isPreJB()) {
            return R.style.Theme_Inbox_Light;
        } else {
            int theme;
            String theme_name = getGlobalPrefs().getString(KEY_THEME, THEME_LIGHT);
            switch (theme_name) {
            case "dark":
                theme = R.style.Theme_Inbox_Dark;
                break;
            case "blue":
                theme = R.style.Theme_Inbox_Blue;
                break;
            case "green":
                theme = R.style.Theme_Inbox_Green;
                break;
            case "orange":
                theme = R.style.Theme_Inbox_Orange;
                break;
            case "pink":
                theme = R.style.Theme_Inbox_Pink;
                break;
            case "purple":
                theme = R.style.Theme_Inbox_Purple;
                break;
            case "red":
                theme = R.style.Theme_Inbox_Red;
                break;
            default:
                theme = R.style.Theme_Inbox_Light;
            }
            return theme;
        }
    }

    public boolean haveToShowImages() {
        return getGlobalPrefs().getBoolean(KEY_SHOW_IMAGES, true);
    }

    /**
     * The list is compact whenever avatars are disabled; otherwise the stored flag decides,
     * defaulting to AndroidUtils.isPreICS().
     */
    public boolean isListInCompactMode() {
        return !isAvatarsEnabled() || getGlobalPrefs().getBoolean(MESSAGE_KEY_LIST_COMPACT_MODE, AndroidUtils.isPreICS());
    }

    /**
     * Returns null when no tone is stored; otherwise the stored string is parsed as a Uri.
     */
    public Uri getNotificationTone() {
        String tone = getGlobalPrefs().getString(KEY_NOTIFICATION_TONE, null);
        if (tone == null) {
            return null;
        }
        return Uri.parse(tone);
    }

    /**
     * Saved with apply, which writes asynchronously, unlike the commit most setters here use;
     * newTone must not be null.
     */
    public void setNotificationTone(Uri newTone) {
        getGlobalPrefs().edit().putString(KEY_NOTIFICATION_TONE, newTone.toString()).apply();
    }

    public void setPushState(boolean enabled) {
        getGlobalPrefs().edit().putBoolean(KEY_PUSH_ENABLED, enabled).commit();
    }

    /**
     * Push counts as on when never set, which also feeds haveToReregisterWithGCM.
     */
    public boolean isPushEnabled() {
        return getGlobalPrefs().getBoolean(KEY_PUSH_ENABLED, true);
    }

    /**
     * Stored values are minutes since midnight and are split into hour and minute; the defaults
     * 1320 and 480 give 22:00 and 08:00, and 1350 would give 22:30.
     */
    public TimeRange getQuietTime() {
        int from = getGlobalPrefs().getInt(KEY_QUIET_FROM_ANDROIDX, 22 * 60);
        int to = getGlobalPrefs().getInt(KEY_QUIET_TO_ANDROIDX, 8 * 60);

        return new TimeRange(from / 60, from % 60, to / 60, to % 60);
    }

    /**
     * Returns false when quiet time is switched off; otherwise the current local hour and minute
     * are passed to TimeRange.isInRange.
     */
    public boolean isQuietTime() {
        if (!getGlobalPrefs().getBoolean(KEY_QUIET_ENABLED, false))
            return false;

        TimeRange quietTime = getQuietTime();
        if (quietTime == null)
            return false;

        Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return quietTime.isInRange(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * Avatars count as enabled for any style except the literal "disabled", including the
     * "default" fallback.
     */
    public boolean isAvatarsEnabled() {
        return !getDefaultAvatarStyle().equals("disabled");
    }

    public String getDefaultAvatarStyle() {
        return getGlobalPrefs().getString(AVATAR_STYLE, "default");
    }

    /**
     * Stored as a string with "10" as the default; a non-numeric value makes parseInt throw.
     */
    public int getSyncIntervalMinutes() {
        String interval = getGlobalPrefs().getString("sync_interval_sss", "10");
        return Integer.parseInt(interval);
    }

    public boolean isAttachmentsAllowedOnlyWifi() {
        return getAttachmentDataNetwork() == ATTACHMENT_DATA_NETWORK_WIFI_ONLY;
    }


    /**
     * Stored as a string holding an ATTACHMENT_DATA_NETWORK_* value; the default "1" is
     * WIFI_AND_MOBILE, so attachments are not Wi-Fi-only until the setting is changed.
     */
    public int getAttachmentDataNetwork() {
        return Integer.parseInt(getGlobalPrefs().getString("send_attachment", "1"));
    }

    /**
     * Writes the int as a string so that getAttachmentDataNetwork can parse it back.
     */
    public void setAttachmentDataNetwork(int value) {
        getGlobalPrefs().edit().putString("send_attachment", value + "").apply();
    }

    public boolean isDebugEnabled() {
        return getGlobalPrefs().getBoolean(KEY_ENABLE_DEBUG, false);
    }

    /**
     * Opens the named store once and caches it, using MODE_MULTI_PROCESS from Honeycomb on and
     * MODE_PRIVATE before that.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null) {
            if (!AndroidUtils.isPreHoneyComb()) {
                prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_MULTI_PROCESS);
            } else {
                prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            }

        }
        return prefs;
    }

    /**
     * Opens the app's default preference store once and caches it.
     */
    private SharedPreferences getGlobalPrefs() {
        if (globalPrefs == null) {
            globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return globalPrefs;
    }


}
