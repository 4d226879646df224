/*
 * Shows and edits the app's settings for one mail account. The activity works out the account,
 * passes it to an embedded preference fragment, and hands picker results back to that fragment.
 * The fragment loads the preference XML and keeps each summary in step with stored values through
 * a shared-preference listener that is registered only between onResume and onPause. Its handlers
 * write to Prefs, reschedule periodic contact and calendar syncs, clear the cache directories,
 * choose the attachment folder and notification tone, and turn push on or off. Push changes run
 * asynchronously after an access-token fetch, and the final state is written back through Prefs.
 */
package lv.inbox.mailapp.activity.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.MailPlusSubscription;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.main.LanguageContextWrapper;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.notification.ChannelManager;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.model.GCMRegister;
import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Hosts PrefsFragment full-screen. Besides that, it resolves the active account, applies the
 * stored theme and language, and routes picker results to the fragment.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesActivity extends FragmentActivity {

    /**
     * Request code that onActivityResult treats as a folder pick; the path of the returned URI
     * becomes the attachment save path.
     */
    private static final int ACTIVITY_CHOOSE_FOLDER = 1;
    private static final String TAG = "PreferencesActivity";
    /**
     * Request code the fragment uses when it launches the system ringtone picker.
     */
    private static final int NOTIFICATION_TONE = 22321315;
    /**
     * Fallback tone URI. It is used when no notification tone is stored, and it is saved when the
     * picker returns no picked URI.
     */
    private static final Uri NO_SOUND_RINGTONE = Uri.EMPTY;
    @Inject public AppConf appConf;
    @Inject public Prefs prefs;
    private PrefsFragment fragment;
    /**
     * Built in onCreate from the resolved user name and the configured account type, then handed
     * to the fragment through its arguments.
     */
    private Account account;
    private SharedPreferences myPrefs;

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context is wrapped with the user's chosen locale before any resources load. A
        // language change therefore only shows after the activity is created again.
        super.attachBaseContext(LanguageContextWrapper.create(newBase,
                LanguageContextWrapper.getUserPreferLanguage(newBase)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Injection must run before prefs is read on the next lines; otherwise prefs and appConf
        // are still null.
        MailAppApplication.getComponent(this).inject(this);

        // The theme is applied before any content is attached, so the fragment's views inflate
        // with it.
        int theme = prefs.getTheme();
        this.setTheme(theme);

        final Intent launchingIntent = getIntent();
        final String activeUser = launchingIntent.getStringExtra(Prefs.ACTIVE_USER);
        // An explicit ACTIVE_USER extra wins. Without it, the user stored in Prefs is used.
        final String user = activeUser(activeUser);
        // With neither source giving a user there is no account to configure, so the activity
        // fails fast.
        if (user == null) {
            throw new RuntimeException("Invalid state active user not found");
        }
        account = new Account(user, appConf.getAccountType());

        // The launching extras are reused, so the fragment receives every launch extra plus the
        // account under ACTIVE_USER.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

        bundle.putParcelable(Prefs.ACTIVE_USER, account);

        fragment = PrefsFragment.newInstance();
        fragment.setArguments(bundle);
        // Replacing into android.R.id.content makes the fragment the whole screen without any
        // layout file.
        this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        // Because readAgain is false, the XML defaults are written only the first time. After
        // that, values the user changed are never overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    private String activeUser(String activeUser) {
        if (activeUser != null)
            return activeUser;

        return prefs.getActiveUser();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Folder results only change the attachment path when both the URI and its path are
        // non-null.
        if (requestCode == ACTIVITY_CHOOSE_FOLDER) {

            if (data != null) {

                Uri folder = data.getData();

                if (folder != null && folder.getPath() != null) {

                    fragment.setAttachmentSavePath(folder.getPath());
                }
            }
        }
        // This runs for every result that carries data, whatever its request code. Ringtone
        // results are recognised by their extras, not by NOTIFICATION_TONE.
        notificationRingtone(data);
    }

    private void notificationRingtone(final Intent data) {

        // A cancelled picker delivers no Intent, so nothing is saved.
        if (data == null) return;

        // Proceeds when a tone URI was picked, or when noSoundTone reports a silent choice.
        if (data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null || noSoundTone(data)) {

            // A missing picked URI becomes NO_SOUND_RINGTONE, so the "none" choice is still
            // stored.
            Uri uri = Optional.ofNullable((Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI))
                    .orElse(NO_SOUND_RINGTONE);
            fragment.saveNotificationTone(uri);

            // On Android O and later, a notification channel's sound is fixed once the channel is
            // created. The default channel is therefore recreated with the new tone URI.
            if(AndroidUtils.isPostO()) {
                try {
                    ChannelManager.recreate(this, ChannelManager.DEFAULT_NOTIFICATION_CHANNEL, uri.toString());
                } catch (SecurityException ex) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.permission_to_files_media)
                            .setPositiveButton(R.string.ok, (dialog, id) -> {
                                dialog.dismiss();
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Returns true when the picked-URI extra is not the same object as the device's default
     * ringtone URI. A missing extra compared with a non-null default therefore also gives true,
     * which makes notificationRingtone store the silent value.
     */
    private boolean noSoundTone(final Intent data) {

        Uri defaultTone = RingtoneManager.getActualDefaultRingtoneUri(this.getApplicationContext(),
                RingtoneManager.TYPE_RINGTONE);

        return data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != defaultTone;
    }

    /**
     * The body is empty and super is not called, so the framework receives no saved state from
     * this activity.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
    }

    /**
     * Holds the preference screen. It reads the account from its arguments and listens for
     * shared-preference changes so that summaries stay current.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        private static final String KEY_THEME = "theme";
        @Inject
        public NotificationRegistrant.Factory notificationRegistrantFactory;
        @Inject
        public AuthenticationHelper authenticationHelper;
        @Inject
        public Prefs prefs;
        @Inject public AppConf appConf;
        @Inject public ServiceBuilder.Factory serviceBuilderFactory;
        private Account account;
        private SharedPreferences myPrefs;
        private Preference pushPreference;
        private Preference themePreference;
        private Preference actionsPreference;
        private LayoutInflater inflater;
        /**
         * Running total used by calculateCache. It is never reset there, so repeated calls keep
         * adding to it.
         */
        public long size = 0;


        /**
         * Recurses into categories so that every leaf preference, however deeply nested, gets its
         * summary refreshed.
         */
        private void initSummary(Preference p) {

            if (p instanceof PreferenceCategory) {

                PreferenceCategory cat = (PreferenceCategory) p;

                for (int i = 0; i < cat.getPreferenceCount(); i++) {

                    initSummary(cat.getPreference(i));
                }
            } else {

                updatePrefSummary(p);
            }

        }

        /**
         * Sets the summary from the stored value. A list shows its selected entry label and an
         * edit-text shows its text. The notification tone shows "none", "default" or the
         * ringtone's title.
         */
        private void updatePrefSummary(Preference p) {

            // The attachment-path list is skipped here, so its summary keeps the storage label
            // written by getDisplayPath rather than the entry label.
            if (p instanceof ListPreference && !p.getKey().equals("attachment_path_selection")) {

                ListPreference listPref = (ListPreference) p;

                p.setSummary(listPref.getEntry());
            }

            if (p instanceof EditTextPreference) {

                EditTextPreference editTextPref = (EditTextPreference) p;

                // An edit-text with key "editKey" always shows a fixed sentence instead of its
                // stored text.
                if (p.getKey().equalsIgnoreCase("editKey")) {

                    p.setSummary("I am not going to display a password!");
                } else {

                    p.setSummary(editTextPref.getText());
                }
            }

            if (p != null) {

                // The tone summary is read from the default shared preferences and not from the
                // preference widget itself.
                if(p.getKey().equals(Prefs.KEY_NOTIFICATION_TONE)) {

                    String key         = p.getKey();
                    String toneUriStr = myPrefs.getString(key, null);

                    // A blank stored value means the silent choice, and a missing value means no
                    // tone was picked yet.
                    if(toneUriStr != null && toneUriStr.trim().equals("")) {

                        //silent tone
                        p.setSummary(getContext().getString(R.string.none));
                    }
                    else if (p != null && toneUriStr == null) {
                        p.setSummary(getContext().getString(R.string.default_tone));
                    }
                    else {
                        p.setSummary(getToneTitle(toneUriStr));
                    }
                }
            }
        }

        /**
         * Looks up the ringtone's title from a URI string. When RingtoneManager cannot resolve the
         * URI, the generic default-tone label is returned.
         */
        private String getToneTitle(String toneUriStr) {

            Uri     ringtoneUri = Uri.parse(toneUriStr);
            Ringtone tone       = RingtoneManager.getRingtone(this.getContext(),ringtoneUri);

            if (tone != null) {

                return   tone.getTitle(this.getContext());
            } else {

                return getContext().getString(R.string.default_tone);
            }
        }

        /**
         * Called for each stored key change while the fragment is resumed. Keys with no matching
         * preference reach updatePrefSummary as null.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            // get changed preference by key
            Preference pref = findPreference(key);

            updatePrefSummary(pref);
        }

        /**
         * The listener is registered here and removed in onPause. The two calls must stay paired,
         * or a paused fragment would keep receiving changes.
         */
        @Override
        public void onResume() {

            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            // Summaries are refreshed on resume to cover values changed while the listener was
            // unregistered.
            updateAll();
        }


        @Override
        public void onPause() {
            super.onPause();
            // Unregister the listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Deletes depth first: every child is removed before its directory, and the first failed
         * deletion stops the walk and returns false. A null or missing file also returns false.
         */
        private static boolean deleteCache(File dir) {
            if (dir!= null && dir.isDirectory())
            {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++)
                {
                    boolean success = deleteCache(new File(dir, children[i]));
                    if (!success)
                    {
                        return false;
                    }
                }
                // The directory itself is removed too, not just its contents.
                return dir.delete();
            }
            else if(dir!= null && dir.isFile())
            {
                return dir.delete();
            }
            else
            {
                return false;
            }
        }
        /**
         * Adds the length of each direct child of a directory, or of a single file, to the shared
         * size field and returns the running total.
         */
        private long calculateCache(File dir)
        {
            if (dir!= null && dir.isDirectory())
            {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++)
                {
                    File tmp_file =  new File(dir, children[i]);
                        size += tmp_file.length();
                }
            }
            else if(dir!= null && dir.isFile())
            {
                size   += dir.length();
                return size;
            }
            return size;
        }

        /**
         * Sums File.length of the entries directly inside the internal and external cache
         * directories, without descending into subdirectories.
         */
        private long cache(){
            long tot_size = 0L;
            File[] int_Cache = getContext().getCacheDir().listFiles();

            File[] ext_Cache = getContext().getExternalCacheDir().listFiles();
            // ArrayUtils.addAll accepts a null array on either side and returns the other one's
            // contents.
            File[] cacheFiles = ArrayUtils.addAll(int_Cache, ext_Cache);
            for (File f : cacheFiles) {
                tot_size += f.length();
            }

            return tot_size;
        }

        /**
         * Formats in whole binary units, rounding down. For example, 1536 bytes becomes "1 KB" and
         * 500 bytes stays "500 bytes".
         */
        public static String byteCountSI(long bytes) {
            return FileUtils.byteCountToDisplaySize(bytes);
        }

        /**
         * Preferences are built here, not in onCreatePreferences. super.onCreate must run first
         * because it sets up the PreferenceManager that addPreferencesFromResource uses.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Injection has to happen before prefs, appConf and the factories are used below.
            MailAppApplication.getComponent(PrefsFragment.this.getContext()).inject(this);

            inflater = getActivity().getLayoutInflater();
            Bundle bundle = this.getArguments();
            // The account placed in the arguments by PreferencesActivity. Sync scheduling, Mail
            // Plus and push all act on it.
            this.account = bundle.getParcelable(Prefs.ACTIVE_USER);
            this.myPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            addPreferencesFromResource(R.xml.preferences);

            // Summaries are filled once here; after that, onResume and the change listener keep
            // them current.
            updateAll();


            // The switch stored under Prefs.KEY_PUSH_ENABLED.
            pushPreference = findPreference(Prefs.KEY_PUSH_ENABLED);
            // A switch that setPushState refuses (no Play Services) is not persisted; otherwise it
            // is at once, and setPushState finishes asynchronously and writes the final push state
            // through prefs.
            pushPreference.setOnPreferenceChangeListener((preference, newPushState) ->
                    setPushState((Boolean) newPushState));
            // The list is preset to the entry whose value equals the current configuration
            // locale's language code. For example, a locale with language "en" selects the value
            // "en" if one is listed; with no match, the value is left as it is.
            final ListPreference languagePreference
                    = findPreference("language");

            final CharSequence[] languageEntryValues = languagePreference.getEntryValues();

            final Locale selectedLocale = LanguageContextWrapper
                    .systemLocal(getContext().getResources().getConfiguration());

            for (CharSequence locale : languageEntryValues) {

                if (locale.toString().equals(selectedLocale.getLanguage())) {
                    languagePreference.setValue(locale.toString());
                }
            }

            // The summary first shows the system default notification tone. updatePrefSummary
            // later replaces it with the stored choice.
            Preference notificationTone = findPreference(Prefs.KEY_NOTIFICATION_TONE);
            notificationTone.setSummary(getToneTitle(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));

            // Opens the system notification-tone picker. Its result comes back through
            // PreferencesActivity.onActivityResult to saveNotificationTone.
            notificationTone.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_NOTIFICATION);
                // The picker is preselected with the stored tone, or with NO_SOUND_RINGTONE when
                // none is stored.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        Optional.ofNullable(prefs.getNotificationTone())
                                .orElse(NO_SOUND_RINGTONE));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                        Settings.System.DEFAULT_NOTIFICATION_URI);
                startActivityForResult(intent, NOTIFICATION_TONE);
                return true;
            });

            // Returning true stores the new language at once. The dialog only decides whether the
            // process ends now; attachBaseContext applies the language on the next start.
            languagePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                LanguageContextWrapper.create(getContext(), (String)newValue);
                askRestart();
                return true;
            });

            // Returning true stores the theme at once. PreferencesActivity.onCreate reads it
            // through prefs.getTheme on the next creation.
            themePreference = findPreference(Prefs.KEY_THEME);
            themePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                askRestart();
                return true;
            });

                // The launcher badge is cleared first; a device without badge support only logs
                // the exception.
                Preference badge = findPreference("badge");
                badge.setOnPreferenceChangeListener((preference, newValue) -> {
                    try {
                        ShortcutBadger.removeCountOrThrow(getContext());
                    } catch (ShortcutBadgeException e) {
                        Log.e(TAG, "Setting KEY_BADGE: ", e);
                    }
                    // The list value must be a numeric string, or parseInt throws
                    // NumberFormatException.
                    int number = Integer.parseInt((String)newValue);
                    prefs.setBadge(number);
                    askRestart();
                    return true;
                });

            // The checkbox is initialised from Prefs rather than only from its stored key.
            // Clicking it offers a restart.
            CheckBoxPreference compactMode = findPreference("message_list_compact_mode");
            compactMode.setChecked(prefs.isListInCompactMode());
            compactMode.setOnPreferenceClickListener(v->{
                askRestart();
                return true;
            });

            Preference feedback = findPreference("send_feedback");
            feedback.setOnPreferenceClickListener((Preference v)-> {
                Intent feedbackIntent = new Intent(getActivity().getApplicationContext(), SendFeedbackActivity.class);
                // Sends the activity's account name with the feedback screen. This cast only works
                // while the fragment is hosted by PreferencesActivity.
                feedbackIntent.putExtra(Prefs.ACTIVE_USER, ((PreferencesActivity)getActivity()).account.name);
                startActivity(feedbackIntent);
                return true;
            });
            Preference contact = findPreference("contact_sync");
            contact.setOnPreferenceClickListener((Preference v)-> {

                startActivity(new Intent(getActivity().getApplicationContext(), SyncManagment.class));
                return true;
            });
            Preference rate = findPreference("rate_app");
            rate.setOnPreferenceClickListener((Preference v)-> {
                // Opens the store listing for this package through the market URI scheme.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                return true;
            });
            // Shows the current cache size, using the same top-level count as cache().
            Preference cacher = findPreference("clear_cache");
            cacher.setSummary(byteCountSI(cache()));

            final Preference cacheCleaner = findPreference("clear_cache");

            // Asks for confirmation before clearing. Cancel only closes the dialog.
            cacheCleaner.setOnPreferenceClickListener((Preference v)-> {

                new AlertDialog.Builder(getContext())
                        .setMessage(getContext().getResources().getString(R.string.clean_system_cache))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                            // Both cache directories, including the directories themselves, are
                            // deleted recursively, and the summary is then recomputed.
                            deleteCache(getContext().getCacheDir());
                            deleteCache(getContext().getExternalCacheDir());
                            cacheCleaner.setSummary(byteCountSI(cache()));
                        })
                        .show();
                return true;
            });

            Preference about = findPreference("about");
            about.setOnPreferenceClickListener(v-> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View view = inflater.inflate(R.layout.about_view, null);
                TextView version = view.findViewById(R.id.version_txt);
                TextView apiVersion = view.findViewById(R.id.android_version_txt);
                // The version line is a fixed literal. The second line shows the platform release
                // and API level, for example "13(33)".
                version.setText("6.9.30(211060930)");

                apiVersion.setText(Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
                builder.setTitle(R.string.about)
                        .setView(view)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
                return true;
            });



            // Reschedules contact and calendar sync together for this account whenever the
            // interval changes.
            Preference sync = findPreference("sync_interval_sss");
            sync.setOnPreferenceChangeListener((preference, newValue)-> {
                // Every existing periodic sync for both authorities is removed first, so the old
                // intervals do not run alongside the new one.
                for (PeriodicSync s : ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY)) {
                    ContentResolver.removePeriodicSync(s.account, s.authority, s.extras);
                }
                for (PeriodicSync s : ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY)) {
                    ContentResolver.removePeriodicSync(s.account, s.authority, s.extras);
                }
                // The value is taken as minutes. addPeriodicSync expects seconds, so for example
                // "30" becomes 1800.
                int interval = Integer.parseInt((String)newValue);
                Bundle arguments = new Bundle();
                arguments.putBoolean(CalendarSyncService.CHANGE_SYNC, true);
                // Setting-up interval.
                long timeInterval = interval * 60;
                // The CHANGE_SYNC extra tells each sync service the run was scheduled from this
                // screen. A different extras bundle would register a separate periodic sync.
                ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, arguments, timeInterval);
                Bundle arguments2 = new Bundle();
                arguments2.putBoolean(ContactsSyncAdapterService.CHANGE_SYNC, true);

                ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, arguments2, timeInterval);
                return true;

            });


            // This is the same preference as compactMode above. This listener only accepts every
            // change, and the click listener still offers the restart.
            CheckBoxPreference mail = findPreference("message_list_compact_mode");
            mail.setOnPreferenceChangeListener((preference, newValue) ->{
                return true;
            });

            SwitchPreference premium = (SwitchPreference)findPreference("mail_plus");
            // The Mail Plus switch is shown only when the offer still applies and the account is
            // not already Mail Plus. EU-domain accounts get a different title.
            premium.setVisible(prefs.needToShowMailPlusDialog(account) && !prefs.isMailPlusAccount(account));
            if (prefs.isEuDomain(account)) {
                premium.setTitle(getContext().getString(R.string.switch_to_premium_acc));
            }
            // The dialog opens only while the offer still applies. Its callback then aligns the
            // switch with the account's Mail Plus status and disables it once the account is
            // subscribed. The callback returns null as its required result.
            premium.setOnPreferenceClickListener((v)->{
                if (prefs.needToShowMailPlusDialog(account)) {

                    MailPlusSubscription.Companion.showMailPlusDialog(getChildFragmentManager(), getContext(), account, AccountManager.get(getContext()), () -> {
                        premium.setChecked(prefs.isMailPlusAccount(account));
                        premium.setEnabled(!prefs.isMailPlusAccount(account));
                        return null;
                    });
                }
                return true;
            });


            final ListPreference attachmentSavePath = findPreference("attachment_path_selection");

            CharSequence[] pathValues = attachmentSavePath.getEntryValues();

            CharSequence[] entries2 = attachmentSavePath.getEntries();

            // Without removable or non-emulated storage, only the first entry and value remain
            // selectable.
            if (!hasExternalMemory()) {

                attachmentSavePath.setEntries(new CharSequence[]{ entries2[0] });
                attachmentSavePath.setEntryValues(new CharSequence[]{ pathValues[0] });
            }

            // Each choice is resolved to a real directory through getPath and saved in Prefs.
            // Returning true also stores the list's own value.
            attachmentSavePath.setOnPreferenceChangeListener((preference, newValue) -> {

                String savePath = getPath(newValue.toString());

                prefs.setSaveAttachmentPath(savePath);

                preference.setSummary(getDisplayPath(savePath));

                return true;
            });

            // The summary starts from the stored path, shown with its internal or external label.
            attachmentSavePath.setSummary(getDisplayPath(prefs.getSaveAttachmentPath()));

        }

        /**
         * Left empty because onCreate already loads the preference XML.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // TimePickerPreference has no built-in dialog. A custom dialog fragment targets this
            // fragment and is shown only while the fragment is attached; all other preferences use
            // the default handling.
            if (preference instanceof TimePickerPreference) {
                TimePreferenceDialogFragmentCompat dialogFragment =
                        TimePreferenceDialogFragmentCompat.newInstance(preference.getKey());
                dialogFragment.setTargetFragment(this, 0);
                if (isAdded()) {
                    dialogFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                }
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Called by PreferencesActivity after the picker returns. It stores the URI and shows its
         * title right away, without waiting for the listener.
         */
        private void saveNotificationTone(final Uri uri) {
            prefs.setNotificationTone(uri);
            findPreference(Prefs.KEY_NOTIFICATION_TONE).setSummary(getToneTitle(uri.toString()));
        }

        /**
         * Stores a folder-picker path and then refreshes all summaries.
         */
        private void setAttachmentSavePath(final String path) {
            prefs.setSaveAttachmentPath(path);
            updateAll();
        }

        /**
         * Walks only top-level items; initSummary descends into categories.
         */
        private void updateAll() {

            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++){

                initSummary(getPreferenceScreen().getPreference(i));


            }

        }

        /**
         * Fragment lacks getApplicationContext; the overridden getContext supplies the activity's
         * application context.
         */
        private Context getApplicationContext() {

            return PrefsFragment.this.getContext().getApplicationContext();
        }

        /**
         * Returns the host activity, so every getContext call here resolves to the activity and is
         * null while the fragment is detached.
         */
        @Override
        public Context getContext() {
            return getActivity();
        }

        public static PrefsFragment newInstance() {
            return new PrefsFragment();
        }

        /**
         * Shortens a path for display. A path ending in "Download" becomes "Download", a path
         * without "Android" is kept, and otherwise everything before "/Android" is dropped, so
         * "/storage/sd1/Android/data/app/files" becomes "/Android/data/app/files".
         */
        private String trimStoragePath(final String storage) {

            if(storage.endsWith(Environment.DIRECTORY_DOWNLOADS)) {
                return Environment.DIRECTORY_DOWNLOADS;
            }
            if (!storage.contains("Android")) {
                return storage;
            }

            String[] spl = storage.split("/Android");

            return spl.length < 2 ? storage : "/Android" + spl[1];
        }

        /**
         * Environment.isExternalStorageRemovable throws for a path that is not on a known storage
         * volume. Any such failure counts as not removable.
         */
        private boolean isExternalStorageRemovable(final File path) {
            try {
                return Environment.isExternalStorageRemovable(path);
            } catch (Exception ex) {
                return false;
            }
        }

        /**
         * Labels a path as external or internal and appends its trimmed form. For example, a
         * non-removable "/storage/emulated/0/Download" becomes the internal label plus ":
         * Download".
         */
        private String getDisplayPath(final String path) {

            File file = new File(path);

            String type;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && isExternalStorageRemovable(file)) {

                type = getContext().getString(R.string.attachment_path_external);

            } else {

                // When the path is not removable, or on older versions, any path without
                // "emulated" still counts as external.
                type = !file.toString().contains("emulated") ? getContext().getString(R.string.attachment_path_external)
                        : "";
            }

            if (type.equals("")) {
                type = getContext().getString(R.string.attachment_path_internal);
            }

            return type + ": " + trimStoragePath(path);
        }

        /**
         * True only when at least two external files directories exist and one of them is
         * removable, or lies outside emulated storage.
         */
        private boolean hasExternalMemory() {

            File[] storages = ContextCompat.getExternalFilesDirs(getContext(), null);

            if (storages.length < 2) return false;

            for (File storage : storages) {

                // Entries for volumes that are not available come back null and are skipped.
                if(storage == null) continue;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && isExternalStorageRemovable(storage)) {

                    return true;

                } else if (!storage.toString().contains("emulated")) {

                    return true;
                }
            }

            return false;
        }

        /**
         * Maps a list value to a directory. Only "external" can yield an app-specific external
         * directory; every other value, and "external" with no usable storage, resolves to the
         * public Downloads directory.
         */
        private String getPath(final String _ext) {

            final String ext              = "external";
            final String secondaryStorage = System.getenv("SECONDARY_STORAGE");

            // These diagnostics log at error level on every selection and do not change the
            // result.
            Log.e(TAG, "USER SELECTED EXTERNAL STORAGE: " + _ext + " = " + ext);
            Log.e(TAG, "USER SELECTED EXTERNAL STORAGE: " + _ext.equals(ext));

            final int    version = Build.VERSION.SDK_INT;
            Log.e(TAG, "ANDROID VERSION: " + version);
            Log.e(TAG, "EXTERNAL STORAGE STATE: " + Environment.getExternalStorageState());
            if(version >= Build.VERSION_CODES.KITKAT) {
                Log.e(TAG, "EXTERNAL DIRS: " + Arrays.toString(getContext().getExternalFilesDirs(null)));
            }
            Log.e(TAG, "Environment.getExternalStorageDirectory: " + Environment.getExternalStorageDirectory().getAbsolutePath());

            // On KitKat and later with mounted primary storage, the last external files directory
            // is used.
            if (_ext.equals(ext) && AndroidUtils.isPostKitKat() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                Log.e(TAG, "Attachment save path resolved to getExternalPathPostKitKat");

                return getExternalPathPostKitKat();

            } else if (_ext.equals(ext) && secondaryStorage != null) {

                Log.e(TAG, "Attachment save path resolved to SECONDARY_STORAGE");

                // When SECONDARY_STORAGE is set, it picks the same KitKat directory or, on older
                // versions, the path built from that variable.
                return AndroidUtils.isPostKitKat() ? getExternalPathPostKitKat() : getExternalPath();

            } else {

                Log.e(TAG, "Attachment save path resolved to DIRECTORY_DOWNLOADS");

                return Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            }
        }


        /**
         * Returns the last external files directory, which is the secondary volume when there is
         * more than one, and otherwise the only one.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private String getExternalPathPostKitKat() {

            File[] dirs = getContext().getExternalFilesDirs(null);

            Log.e(TAG, "External dirs: " + Arrays.toString(dirs));

            if(dirs.length > 1) {

                return dirs[dirs.length - 1].toString();

            } else {

                return dirs[0].toString();
            }
        }


        /**
         * Builds "<SECONDARY_STORAGE>/Android/data/<package>" from the environment variable.
         */
        private String getExternalPath() {

            final String secondaryStorage = System.getenv("SECONDARY_STORAGE");

            return secondaryStorage + "/Android/data/" + getContext().getPackageName();
        }

        /**
         * Changes stay stored whichever button is chosen. "Later" leaves them to apply at the next
         * start.
         */
        private void askRestart() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.restart_app);
            builder.setMessage(R.string.please_restart);
            builder.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Ends the process outright; no relaunch is issued here.
                    System.exit(0);

                }
            });

            builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });

            builder.show();
        }

        /**
         * Returns false only when enabling push without Play Services, so the switch change is
         * rejected. Disabling is always accepted. In every other case it returns true at once, and
         * the network work finishes later.
         */
        private boolean setPushState(final boolean state) {

            if (!MainActivity.checkPlayServices(getActivity(), prefs) && state) {

                Log.e(TAG, "MainActivity.checkPlayServices is FALSE");
                return false;
            }


            // All network work waits for an access token for this account; a token failure is
            // handled by the second callback.
            authenticationHelper.getAccessToken(account, new Handler())
                    .subscribe(accessToken -> {

                                // Collects the names of every account of this app type on the
                                // device for the registration body.
                                final List<String> userAccounts         = new LinkedList<>();
                                final Account[]    androidAccountsArray = AccountManager.get(getContext())
                                        .getAccountsByType(appConf.getAccountType());

                                for (Account _acc : androidAccountsArray) {
                                    userAccounts.add(_acc.name);
                                }

                                final GCMRegister notificationRegisterBody = AndroidUtils.getGCMRegister(
                                        prefs.getRegId(),
                                        getContext(),
                                        userAccounts);

                                // Enabling registers asynchronously. Prefs is set to true only on
                                // success and to false with a toast on error.
                                if (state) {

                                    notificationRegistrantFactory.create(account)
                                            .registerAsync(new NotificationRegistrant.RegistrationListener() {

                                        @Override
                                        public void onRegistration(String registrationId) {

                                            prefs.setPushState(state);
                                        }

                                        @Override
                                        public void onError(Throwable th) {

                                            Log.e(TAG, "Failure to register push", th);
                                            Toast.makeText(getApplicationContext(),
                                                    "Failed to register push notifications, error: " + th.getMessage(),
                                                    Toast.LENGTH_LONG)
                                                    .show();

                                            prefs.setPushState(false);
                                        }
                                    });
                                } else {

                                    // Disabling calls the unregister endpoint for this device's id
                                    // on the IO thread and handles the reply on the main thread.
                                    final PushApiService service = serviceBuilderFactory
                                            .create(appConf.getMapiEndpoint(), Optional.of(account))
                                            .build(PushApiService.class);

                                    service.unregisterByDeviceId(notificationRegisterBody.deviceId)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(response -> {

                                                // The registration id is cleared only after the
                                                // server confirms; a failure just logs and leaves
                                                // the id stored.
                                                prefs.removeRegId();
                                                prefs.setPushState(false);
                                            }, th -> {

                                                Log.e("PreferencesActivity.onUnregistered", th.getMessage(), th);
                                            });
                                }

                            },
                            th -> {

                                Log.e(TAG, "Could not fetch account", th);
                                Toast.makeText(getApplicationContext(), th.getMessage(), Toast.LENGTH_SHORT).show();
                                // As a failed registration does, push is stored as off.
                                prefs.setPushState(false);
                            });
            // Reached without waiting for the token, so the switch value is persisted before the
            // asynchronous result writes the final state.
            return true;
        }
    }

}
