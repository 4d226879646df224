/*
 * Runs the settings screen under Robolectric for a logged-in anna. Each test opens
 * PreferencesActivity with her as the active user, works a preference the way a user would, and
 * checks the effect in Prefs, on the StandInServer, in system services (notification channels,
 * periodic syncs, locale) or on disk. Two shadows make Play services report SUCCESS, which lets
 * push be toggled and Mail Plus be shown. List preferences go through choose, which taps the value
 * in the real dialog, and asynchronous results are polled with LoginTest.waitFor.
 */
package lv.inbox.mailapp.activity.settings;

import static lv.inbox.auth.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.main.LanguageContextWrapper;
import lv.inbox.mailapp.notification.ChannelManager;
import lv.inbox.mailapp.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * The settings screen: each preference changes what the app then does; the Mail Plus offer stays
 * unpaid, as the store stand-in sells nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PreferencesTest.ShadowPlayServices.class, PreferencesTest.ShadowApiAvailability.class})
public class PreferencesTest {
    /** A device with Google Play services, where push can be switched on and Mail Plus is offered. */
    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowPlayServices {
        /**
         * Replaces the static availability check so that it always answers SUCCESS.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    // Shadows the instance-based availability check too, so both ways of asking return SUCCESS.
    @Implements(GoogleApiAvailability.class)
    public static class ShadowApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private static final String ANNA = "anna@mail.example";
    private StandInServer server;
    private Context context;
    private Account account;
    private Prefs prefs;

    @Before
    public void setUp() throws Exception {
        server = LoginTest.start();
        context = ApplicationProvider.getApplicationContext();
        // Gives the device a fixed ANDROID_ID before login and anything else reads it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        account = LoginTest.login(context, MailAppApplication.getComponent(context).appConf(), ANNA, "anna-pass");
        // The same Prefs instance the app holds, so values written by the settings screen are
        // visible here.
        prefs = MailAppApplication.getComponent(context).prefs();
    }

    @After
    public void tearDown() throws Exception {
        LoginTest.stop(server);
    }

    @Test
    public void pushSwitchRegistersAndUnregistersTheDevice() throws Exception {
        // Push starts out on: the first click turns it off and leaves no device on the server.
        Preference push = settings(open()).findPreference(Prefs.KEY_PUSH_ENABLED);
        push.performClick();
        waitFor(() -> !prefs.isPushEnabled() && server.devices().isEmpty());
        push.performClick();
        // Turning push on again registers the device; the server then stores the same regId that
        // Prefs keeps.
        waitFor(() -> prefs.isPushEnabled() && prefs.getRegId() != null);
        assertEquals(prefs.getRegId(), server.devices().values().iterator().next().get("regId").getAsString());
        push.performClick();
        // The third click unregisters: the server drops the device and the local regId is cleared.
        waitFor(() -> server.devices().isEmpty() && prefs.getRegId() == null);
        assertFalse(prefs.isPushEnabled());
    }

    @Test
    public void toneLanguageThemeCacheSyncIntervalAndAttachmentPathTakeEffect() throws Exception {
        // The path of a card that has since been taken out.
        prefs.setSaveAttachmentPath("/storage/card/Android/data/lv.inbox.mailapp/files");
        PreferencesActivity activity = open();
        PreferencesActivity.PrefsFragment settings = settings(activity);

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        settings.findPreference(Prefs.KEY_NOTIFICATION_TONE).performClick();
        // The tone preference opens the system ringtone picker for a result; receiveResult hands
        // back the picked URI as the picker would.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, prefs.getNotificationTone());
        NotificationChannel channel = null;
        // Keeps the last channel whose id begins with the default channel id, because ids may
        // carry a suffix.
        for (NotificationChannel c : context.getSystemService(NotificationManager.class).getNotificationChannels()) {
            channel = c.getId().startsWith(ChannelManager.DEFAULT_NOTIFICATION_CHANNEL) ? c : channel;
        }
        assertEquals(tone, channel.getSound());

        choose(settings, "language", "lv");
        // Changing the language shows a dialog asking for a restart.
        assertEquals(context.getString(R.string.please_restart),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("lv", LanguageContextWrapper.getUserPreferLanguage(context));
        // Reopened without extras: the stored active user's settings.
        PreferencesActivity reopened = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals("lv", reopened.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The reopened screen is built with the lv locale, so even the preference titles come from
        // the Latvian resources.
        assertEquals("Valoda", settings(reopened).findPreference("language").getTitle().toString());
        choose(settings, "theme", "dark");
        assertEquals(R.style.Theme_Inbox_Dark, prefs.getTheme());

        File cached = new File(context.getCacheDir(), "page.html");
        // 2048 bytes written into the cache directory; confirming the clear-cache dialog must
        // delete the file.
        Files.write(cached.toPath(), new byte[2048]);
        settings.findPreference("clear_cache").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());

        // Choosing "30" must give one periodic sync of 30 * 60 = 1800 seconds for each listed
        // authority.
        choose(settings, "sync_interval_sss", "30");
        for (String authority : new String[]{"com.android.contacts", "com.android.calendar"}) {
            List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, authority);
            assertEquals(1, syncs.size());
            assertEquals(30 * 60, syncs.get(0).period);
        }

        // With the built-in storage alone, only the internal path is offered: the Downloads folder.
        ListPreference path = settings.findPreference("attachment_path_selection");
        // Only one entry is offered, which the next steps confirm is "internal".
        assertEquals(1, path.getEntryValues().length);
        choose(settings, "attachment_path_selection", "internal");
        // The stored path replaces the card path set at the start with the public Downloads
        // directory, and the summary names that folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), prefs.getSaveAttachmentPath());
        assertTrue(path.getSummary().toString().endsWith(": " + Environment.DIRECTORY_DOWNLOADS));
    }

    @Test
    public void mailPlusOfferStaysUnpaid() throws Exception {
        // Waits until the account carries an "id" user-data value before the screen is opened.
        waitFor(() -> AccountManager.get(context).getUserData(account, "id") != null);
        PreferencesActivity.PrefsFragment settings = settings(open());
        SwitchPreference plus = settings.findPreference("mail_plus");
        assertTrue(plus.isVisible());
        plus.performClick();
        DialogFragment[] offer = {null};
        // The offer is a child DialogFragment tagged "MailPlusSubscription". Its dialog and status
        // text appear asynchronously, so all three are polled together.
        waitFor(() -> (offer[0] = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("MailPlusSubscription")) != null
                && offer[0].getDialog() != null && context.getString(R.string.mail_plus_not_available).equals(
                ((TextView) offer[0].getDialog().findViewById(R.id.subscription_status)).getText().toString()));
        assertFalse(offer[0].getDialog().findViewById(R.id.subscription_buy).isEnabled());
        offer[0].dismiss();
        // Dismissing the unpaid offer turns the switch back off, and the account stays non-Plus.
        waitFor(() -> !plus.isChecked());
        assertFalse(prefs.isMailPlusAccount(account));
    }

    private PreferencesActivity open() {
        // ACTIVE_USER selects anna's settings; setup runs the activity up to resumed.
        return Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(context, PreferencesActivity.class).putExtra(Prefs.ACTIVE_USER, ANNA)).setup().get();
    }

    private static PreferencesActivity.PrefsFragment settings(PreferencesActivity activity) {
        // The PrefsFragment is hosted in the activity's content view.
        return (PreferencesActivity.PrefsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Picks the value in the list preference's dialog, as the user does. */
    private static void choose(PreferencesActivity.PrefsFragment settings, String key, String value) {
        ListPreference list = settings.findPreference(key);
        list.performClick();
        // The dialog opens through posted work, so the looper is idled before getLatestDialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, list.findIndexOfValue(value), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(value, list.getValue());
    }
}
