/*
 * Runs the folder settings screens against the server from LoginTest.start and checks each change
 * by reading server.folders(ANNA) by full folder name. setUp logs in and syncs so that folders
 * exist locally, and only then launches FolderSettingsActivity for the account. The helpers share
 * that activity: shown reads the fragment in folder_settings_fragment, and open picks a folder's
 * row and returns its preferences. answer, button and message work on the latest dialog through
 * ShadowDialog. Almost every check goes through waitFor, since calls and screen changes may finish
 * after the click that starts them.
 */
package lv.inbox.v2.folders.settings;

import static lv.inbox.auth.LoginTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.sync.MailSyncAdapterTest;
import lv.inbox.v2.folders.FolderRecyclerViewAdapter;
import lv.inbox.v2.folders.FolderViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * Folder settings against the stand-in server: a folder created from the menu (a taken name is
 * refused), then the settings of one folder switch its push off and delete it, purge and rename
 * another, and mark INBOX read and resync it; a call the server does not answer ends the loading,
 * and INBOX's unseen mail marks the account as having recent mail.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderSettingsTest {
    /**
     * The login used by every test; the server's folder map is read under this same address.
     */
    private static final String ANNA = "anna@mail.example";
    private StandInServer server;
    private Context context;
    private Account account;
    /**
     * Made fresh in setUp for each test, after the first sync.
     */
    private FolderSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        server = LoginTest.start();
        context = ApplicationProvider.getApplicationContext();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        account = LoginTest.login(context, MailAppApplication.getComponent(context).appConf(), ANNA, "anna-pass");
        // The first sync runs before the activity starts, so the list has folders to show.
        sync(8, null);
        // setup() takes the activity through create, start and resume, so its menu and fragments
        // exist before the first click.
        activity = Robolectric.buildActivity(FolderSettingsActivity.class, FolderSettingsActivity.Companion.newIntent(context, account)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        LoginTest.stop(server);
    }

    @Test
    public void folderSettingsChangeTheFoldersOnTheServer() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_create_folder);
        // Types the name into folder_name_editText and confirms; the waited-for key shows that the
        // new folder is created under INBOX.
        answer("Trips");
        waitFor(() -> server.folders(ANNA).containsKey("INBOX/Trips"));
        shadowOf(activity).clickMenuItem(R.id.menu_create_folder);
        answer("Trips");
        // The same name a second time is refused, and the refusal shows as a dialog whose message
        // is folder_name_exist.
        waitFor(() -> context.getString(R.string.folder_name_exist).equals(message()));

        // Syncs again so that the new Trips folder reaches the local list that open searches.
        sync(8, null);
        SelectedFolderPreferences trips = open("INBOX/Trips");
        SwitchPreferenceCompat push = trips.findPreference("notification_enabled");
        // Push starts switched on for the new folder, and the click below turns it off on the
        // server.
        waitFor(push::isChecked);
        push.performClick();
        waitFor(() -> !server.folders(ANNA).get("INBOX/Trips").get("pushEnabled").getAsBoolean());
        trips.findPreference("delete_folder").performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Deleting also leaves the folder's settings screen, so the test waits on both the server
        // and shown().
        waitFor(() -> !server.folders(ANNA).containsKey("INBOX/Trips") && !(shown() instanceof SelectedFolderPreferences));

        open("INBOX/Projects").findPreference("purge_all_messages").performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Purging sets total to 0 and closes the settings screen, so the next open starts from the
        // list again.
        waitFor(() -> server.folders(ANNA).get("INBOX/Projects").get("total").getAsInt() == 0
                && !(shown() instanceof SelectedFolderPreferences));
        open("INBOX/Projects").findPreference("rename_folder").performClick();
        answer("Plans");
        // Renaming keeps the folder under INBOX, so the map must gain INBOX/Plans and lose
        // INBOX/Projects.
        waitFor(() -> server.folders(ANNA).containsKey("INBOX/Plans") && !server.folders(ANNA).containsKey("INBOX/Projects"));

        // Mark all read writes the op-log that the next sync replays on the server.
        sync(130, "INBOX");
        // Leaves the current screen so that open can find the folder list again.
        activity.onBackPressed();
        SelectedFolderPreferences inbox = open("INBOX");
        inbox.findPreference("mark_all_as_read").performClick();
        // The sync runs inside the polled condition, so every poll replays the op-log again until
        // the server's INBOX unread count reaches 0.
        waitFor(() -> {
            sync(162, "INBOX");
            return server.folders(ANNA).get("INBOX").get("unread").getAsInt() == 0;
        });
        inbox.findPreference("folder_resync").performClick();
        // Resync is checked only by the notice dialog it shows, through its
        // resync_might_take_some_time text.
        waitFor(() -> context.getString(R.string.resync_might_take_some_time).equals(message()));
    }

    @Test
    public void aFolderCallThatFailsEndsTheLoading() throws Exception {
        // Gathers every isLoading value in the order it is emitted.
        List<Boolean> loading = new ArrayList<>();
        model().isLoading().observeForever(loading::add);
        // The server is stopped before the create call, so the expected history false, true, false
        // means loading rose for the call and fell again after it went unanswered.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.menu_create_folder);
        answer("Trips");
        waitFor(() -> loading.equals(Arrays.asList(false, true, false)));
    }

    @Test
    public void unseenMailInAFolderMarksTheAccountAsHavingRecentMail() throws Exception {
        LiveData<Boolean> recent = model().getHasRecent();
        // The empty observer only keeps the LiveData active, since a LiveData with no active
        // observer may never compute a value.
        recent.observeForever(r -> { });
        waitFor(() -> Boolean.TRUE.equals(recent.getValue()));
    }

    private FolderViewModel model() {
        // Asks the activity's ViewModelStore, so every call in one test gets the same
        // FolderViewModel instance.
        return ViewModelProviders.of(activity, new FolderViewModel.Factory(activity.getApplication(), account)).get(FolderViewModel.class);
    }

    private void sync(int key, String folder) {
        try {
            // The checked InterruptedException is wrapped so that sync needs no throws clause and
            // can run inside a waitFor lambda.
            MailSyncAdapterTest.sync(context, account, key, folder, false);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Object shown() {
        // Either the folder list or one folder's preferences, depending on where the activity is.
        return activity.getSupportFragmentManager().findFragmentById(R.id.folder_settings_fragment);
    }

    /** Taps the folder's row in the list and waits for its settings. */
    private SelectedFolderPreferences open(String folder) throws InterruptedException {
        waitFor(() -> shown() instanceof FolderSettingsListFragment);
        RecyclerView list = activity.findViewById(R.id.folder_list);
        // One-element array so the lambda can record the found row; -1 means not found yet.
        int[] row = {-1};
        waitFor(() -> {
            FolderRecyclerViewAdapter adapter = (FolderRecyclerViewAdapter) list.getAdapter();
            // The loop does not break, so if two rows share a full name the last one wins.
            for (int i = 0; i < adapter.getCurrentList().size(); i++) {
                if (adapter.getCurrentList().get(i).getFullname().equals(folder)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        // Scrolling first lets the RecyclerView bind a holder for the row, since
        // findViewHolderForAdapterPosition gives null for a position with no bound view.
        list.scrollToPosition(row[0]);
        waitFor(() -> list.findViewHolderForAdapterPosition(row[0]) != null);
        list.findViewHolderForAdapterPosition(row[0]).itemView.performClick();
        waitFor(() -> shown() instanceof SelectedFolderPreferences
                && ((SelectedFolderPreferences) shown()).getPreferenceScreen() != null);
        return (SelectedFolderPreferences) shown();
    }

    private static void answer(String name) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.folder_name_editText)).setText(name);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Gives null when the latest dialog has no message view, so the equals checks in waitFor
        // just stay false.
        return message == null ? null : message.getText().toString();
    }
}
