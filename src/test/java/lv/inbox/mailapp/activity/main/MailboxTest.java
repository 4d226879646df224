/*
 * Runs the main mailbox screen against a server from LoginTest.start with anna signed in, and
 * checks each feature through the views a user would touch. It then cross-checks the mail on the
 * server through a MailApiService built from the activity's own service factory. Most tests first
 * wait for the two inbox subjects before acting. The helpers find rows and subjects by walking the
 * view tree, perform list actions through the selection menu, and read folders from the server as
 * subject maps. ticking advances the main looper's clock wherever snackbars and their timeouts
 * must run.
 */
package lv.inbox.mailapp.activity.main;

import static lv.inbox.auth.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.github.dmstocking.optional.java.util.Optional;

import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;

import java.time.Duration;
import java.util.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.MessagesMove;
import lv.inbox.mailapp.rest.model.MsgUIDSet;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.v2.folders.data.Folder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/**
 * The mailbox screen with the seed user signed in: the list fills from the sync the screen itself
 * requests (WorkManager runs MailSyncWorker on its own threads).
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {
    private StandInServer server;
    private Account account;
    private MainActivity activity;
    /**
     * Built with the activity's factory, endpoint and account, so the tests' own server reads and
     * moves go out as anna, beside the screen's calls.
     */
    private MailApiService api;

    @Before
    public void setUp() throws Exception {
        server = LoginTest.start();
        Context context = ApplicationProvider.getApplicationContext();
        account = LoginTest.login(context, MailAppApplication.getComponent(context).appConf(), "anna@mail.example", "anna-pass");
        // The screen under test, created after login so it opens on anna's account.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        api = activity.serviceBuilderFactory.create(activity.appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);
    }

    @After
    public void tearDown() throws Exception {
        LoginTest.stop(server);
    }

    @Test
    public void opensOnInboxAndListsItsMessages() throws Exception {
        waitFor(() -> subjects().equals(new TreeSet<>(Arrays.asList("Lunch on Friday?", "Minutes"))));
        // the manifest's version passes the seed's minimum: no upgrade dialog
        assertTrue(activity.versionService.constraints().toBlocking().first().isValid());
        // Runs pending main-thread work, so any dialog the start posted is shown before the check
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(android.R.id.message);
            // A dialog without a message view passes; one showing the outdated-version text fails.
            assertTrue(message == null || !activity.getString(R.string.version_outdated).equals(message.getText().toString()));
        }
    }

    @Test
    public void choosingAFolderListsThatFolder() throws Exception {
        waitFor(() -> subjects().size() == 2);
        MaterialDrawerSliderView slider = activity.findViewById(R.id.slider);
        // The drawer fills its folder items on its own schedule, so the item is waited for before
        // it is selected.
        waitFor(() -> drawerItem(slider, "INBOX/Projects") != null);
        // Passing true fires the drawer's selection listener, as a user tap would.
        slider.setSelection(drawerItem(slider, "INBOX/Projects").getIdentifier(), true);
        // Only the folder's one message remains once the list has switched.
        waitFor(() -> subjects().equals(new TreeSet<>(List.of("Plan draft"))));
    }

    @Test
    public void withNoAccountTheScreenAsksForOneAndOpensWithIt() throws Exception {
        AccountManager am = AccountManager.get(activity);
        // With no accounts, the new activity has to ask for one instead of opening the mailbox.
        shadowOf(am).removeAllAccounts();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Android's AccountManager starts the authenticator's login here; Robolectric's keeps the
        // request, and answers it when an account is added.
        shadowOf(am).addAccount(account);
        waitFor(() -> {
            // getNextStartedActivity takes the intent off the queue, so each poll looks at a newer
            // start.
            Intent next = shadowOf(first).getNextStartedActivity();
            return next != null && next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void pullToRefreshSyncsTheFolder() throws Exception {
        waitFor(() -> subjects().size() == 2);
        // The first uid in INBOX/Projects is moved to INBOX on the server behind the screen's
        // back, so only a sync can show it.
        long uid = api.uidsByFolder(account.name, "INBOX/Projects").toBlocking().first().getMsguids()[0];
        api.moveMessages(account.name, "INBOX/Projects", new MessagesMove("INBOX", new long[]{uid})).toBlocking().first();
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a finished pull would call it.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_to_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The moved message appearing shows the refresh synced INBOX.
        waitFor(() -> subjects().contains("Plan draft"));
    }

    @Test
    public void searchAndFiltersNarrowTheList() throws Exception {
        waitFor(() -> subjects().size() == 2);
        MenuItem search = menu().findItem(R.id.menu_search);
        // The action view is expanded before the query is set, as a user opening search would do.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(" Minutes ", true);
        // The padded query, submitted with true, must still narrow the list to the one match.
        waitFor(() -> subjects().equals(Set.of("Minutes")));
        // Collapsing drops the search and brings both rows back.
        search.collapseActionView();
        waitFor(() -> subjects().size() == 2);
        // The unread filter leaves only the unread message, the important filter then shows none,
        // and clear restores both rows.
        menu().performIdentifierAction(R.id.message_list_filter_unread, 0);
        waitFor(() -> subjects().equals(Set.of("Lunch on Friday?")));
        menu().performIdentifierAction(R.id.message_list_filter_important, 0);
        waitFor(() -> subjects().isEmpty());
        menu().performIdentifierAction(R.id.message_list_filter_clear, 0);
        waitFor(() -> subjects().size() == 2);
    }

    @Test
    public void selectedRowsAreMarkedHereAndOnTheServer() throws Exception {
        waitFor(() -> subjects().size() == 2);
        // Each act does its own long press, so every action applies to that one row only.
        act("Lunch on Friday?", R.id.message_list_action_mark_as_read);
        act("Lunch on Friday?", R.id.message_list_action_mark_as_important);
        act("Minutes", R.id.message_list_action_mark_as_unread);
        // The important flag must show on the row before the server is checked.
        waitFor(() -> row("Lunch on Friday?") != null
                && row("Lunch on Friday?").findViewById(R.id.flag_important).getVisibility() == View.VISIBLE);
        // Reads both messages from the server again on each poll, until all three marks have
        // landed.
        waitFor(() -> server("INBOX").get("Lunch on Friday?").isSeen() && server("INBOX").get("Lunch on Friday?").isImportant()
                && server("INBOX").get("Minutes").isUnseen());
        act("Lunch on Friday?", R.id.message_list_action_mark_as_unimportant);
        // Unmarking reaches the server too.
        waitFor(() -> !server("INBOX").get("Lunch on Friday?").isImportant());
    }

    @Test
    public void deleteHidesTheRowsUndoBringsThemBackAndOtherwiseTheServerDeletes() throws Exception {
        waitFor(() -> subjects().size() == 2);
        // Deleting hides the row at once; the server is only asked later, if the undo is not used.
        act("Minutes", R.id.message_list_action_delete);
        waitFor(() -> subjects().equals(Set.of("Lunch on Friday?")));
        // The snackbar appears through the main looper's clock, so plain waiting would not bring
        // it up.
        ticking(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        // Tapping the snackbar's action undoes the delete, and both rows return.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> subjects().size() == 2);
        act("Minutes", R.id.message_list_action_delete);
        // Without an undo, advancing the clock lets the snackbar time out, and the server delete
        // goes out.
        ticking(() -> !server("INBOX").containsKey("Minutes"));
    }

    @Test
    public void aSecondDeleteWhileTheFirstUndoIsUpDeletesBothOnTheServer() throws Exception {
        waitFor(() -> subjects().size() == 2);
        act("Minutes", R.id.message_list_action_delete);
        ticking(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        Object list = activity.getSupportFragmentManager().findFragmentById(R.id.message_list_frame);
        // The first snackbar, read from the list fragment's private mySnackbar field, so it can be
        // compared after the second delete.
        Object first = ReflectionHelpers.getField(list, "mySnackbar");
        act("Lunch on Friday?", R.id.message_list_action_delete);
        // the second bar is made while the first is still going out
        waitFor(() -> ReflectionHelpers.getField(list, "mySnackbar") != first);
        // INBOX being empty on the server means neither delete was lost to the other.
        ticking(() -> server("INBOX").isEmpty());
    }

    @Test
    public void aDestroyedMailboxLeavesTheProcessLifecycle() throws Exception {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Counted while the setUp activity is alive, so an equal count after building and
        // destroying another screen means that screen removed every observer it added.
        int observers = process.getObserverCount();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(observers, process.getObserverCount());
    }

    @Test
    public void movedRowsLeaveTheListAndLandInTheChosenFolder() throws Exception {
        waitFor(() -> subjects().size() == 2);
        act("Lunch on Friday?", R.id.message_list_action_move);
        // The move dialog's folder list fills later, so the wait needs both the dialog and at
        // least one item.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() > 0);
        ListView folders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int projects = 0;
        // A linear search for the item equal to the string Projects, the folder's short name
        // rather than INBOX/Projects; it has no bound and relies on the dialog listing that
        // folder.
        while (!"Projects".equals(folders.getItemAtPosition(projects))) {
            projects++;
        }
        // The position alone chooses the folder; the null view and id 0 are passed as they stand.
        folders.performItemClick(null, projects, 0);
        waitFor(() -> subjects().equals(Set.of("Minutes")));
        // The moved message must be found in INBOX/Projects on the server, not only gone from the
        // list.
        waitFor(() -> server("INBOX/Projects").containsKey("Lunch on Friday?"));
    }

    @Test
    public void swipeActionsDeleteAndToggleRead() throws Exception {
        // The row's swipe panel offers "mark as read" once the row shows the mail as unread.
        waitFor(() -> subjects().size() == 2 && activity.getString(R.string.mark_as_read).equals(
                ((TextView) row("Lunch on Friday?").findViewById(R.id.mark_text)).getText().toString()));
        // The left panel toggles read, which reaches the server as seen.
        row("Lunch on Friday?").findViewById(R.id.left_view).performClick();
        waitFor(() -> server("INBOX").get("Lunch on Friday?").isSeen());
        // The right panel deletes; the row leaves at once, and the server delete needs the clock
        // ticking.
        row("Minutes").findViewById(R.id.right_view).performClick();
        waitFor(() -> subjects().equals(Set.of("Lunch on Friday?")));
        ticking(() -> !server("INBOX").containsKey("Minutes"));
    }

    @Test
    public void purgeEmptiesTheTrash() throws Exception {
        waitFor(() -> subjects().size() == 2);
        // Every uid in INBOX is moved to the trash on the server, so the trash holds the two seed
        // messages.
        long[] inbox = api.uidsByFolder(account.name, "INBOX").toBlocking().first().getMsguids();
        api.moveMessages(account.name, "INBOX", new MessagesMove("INBOX/trash", inbox)).toBlocking().first();
        // Switches the screen to the trash directly instead of through the drawer.
        activity.onFolderSelected("INBOX/trash", account, false);
        waitFor(() -> subjects().size() == 2);
        // The purge item is shown while the trash folder is open.
        assertTrue(menu().findItem(R.id.menu_purge_all).isVisible());
        // The purge asks for confirmation first, and the positive button confirms it.
        menu().performIdentifierAction(R.id.menu_purge_all, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server("INBOX/trash").isEmpty());
    }

    @Test
    public void switchingAccountsAndLoggingOutGoThroughTheDrawer() throws Exception {
        // Adds a second account, janis, and opens a screen that shows it in the header.
        LoginTest.login(activity, activity.appConf, "janis@mail.example", "janis-pass");
        MainActivity janis = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialDrawerSliderView slider = janis.findViewById(R.id.slider);
        // the header's second line and the account rows name the accounts
        TextView secondLine = janis.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_email);
        assertEquals("janis@mail.example", secondLine.getText().toString());
        ((View) secondLine.getParent()).performClick(); // opens the account list
        // Idling lets the header's account list appear; the fixed measure and layout then make the
        // slider place its rows, so their email views exist to be collected.
        shadowOf(Looper.getMainLooper()).idle();
        slider.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 480, 1600);
        TreeSet<String> rows = new TreeSet<>();
        // Collects every visible email text in the slider, which must include both accounts.
        collect(slider, com.mikepenz.materialdrawer.R.id.material_drawer_email, rows);
        assertTrue(rows.toString(), rows.containsAll(List.of("anna@mail.example", "janis@mail.example")));
        for (IProfile profile : slider.getAccountHeader().getProfiles()) {
            // Anna's profile is found by its tag holding the account; setting it active with true
            // fires the header's listener.
            if (profile instanceof ProfileDrawerItem && account.equals(((ProfileDrawerItem) profile).getTag())) {
                slider.getAccountHeader().setActiveProfile(profile, true);
            }
        }
        // The switch is stored in the activity's prefs as the active user and restarts
        // MainActivity from janis's screen.
        assertEquals(account.name, activity.prefs.getActiveUser());
        assertEquals(MainActivity.class.getName(), shadowOf(janis).getNextStartedActivity().getComponent().getClassName());

        for (IProfile profile : slider.getAccountHeader().getProfiles()) {
            if (profile.getIdentifier() == 11L) { // the header's "log out" item
                // The listener is called directly with that profile, as a tap on log out would
                // call it.
                slider.getAccountHeader().getOnAccountHeaderListener().invoke(null, profile, false);
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logging out from janis's screen removes janis's account and leaves one account of the
        // app's type, which must be anna's.
        waitFor(() -> AccountManager.get(activity).getAccountsByType(activity.appConf.getAccountType()).length == 1);
        assertEquals(account, AccountManager.get(activity).getAccountsByType(activity.appConf.getAccountType())[0]);
    }

    @Test
    public void mailWaitingInTheOutboxIsRemindedOf() throws Exception {
        MessageQueueingTask.MessageData data = new MessageQueueingTask.MessageData("Anna",
                new InternetAddress[]{new InternetAddress("janis@mail.example")}, new InternetAddress[0],
                new InternetAddress[0], "Waiting", "<p>hi</p>", new ComposeAttachment[0], null, 0, 1, null);
        // A failed outbox item for anna is stored before a new screen opens, so that screen finds
        // it on start.
        new OutboxDataSource(activity).add(new OutboxItem(-1, 0, account.name, data, data.subject, data.toInetAddress, new Date(), 0,
                OutboxItem.STATUS_FAILED, null, new Date(), null, 0, 1, false, null));
        // A second screen is needed, since the setUp screen started before the outbox item
        // existed.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        ticking(() -> second.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        // The snackbar text names the waiting mail, and its action opens the outbox.
        assertEquals(second.getString(R.string.message_in_outbox),
                ((TextView) second.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        second.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(OutboxActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOutdatedVersionIsToldToUpgrade() throws Exception {
        // Raises the server's minimum version code to Integer.MAX_VALUE, so a newly built screen
        // gets the outdated-version dialog.
        server.setMinVersionCode(Integer.MAX_VALUE);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for a showing dialog whose message view carries the outdated-version text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && activity.getString(R.string.version_outdated).equals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    /** Long-presses the row, which starts the selection, and picks the action from its menu. */
    private void act(String subject, int action) throws InterruptedException {
        // The row must be laid out before it can be long-pressed.
        waitFor(() -> row(subject) != null);
        row(subject).findViewById(R.id.message_list_item).performLongClick();
        // The action mode started by the long press, read from the list fragment's private
        // mActionMode field.
        ActionMode mode = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.message_list_frame), "mActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        // Runs the work the action posted to the main thread before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu menu() {
        // Idles first, so pending main-thread work such as a menu rebuild has run before the
        // options menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    /** Like waitFor, with the main looper's clock running, for snackbars and their timeouts. */
    private static void ticking(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Each poll advances the paused main looper by 500 ms, so delayed posts such as a
            // snackbar's display and timeout run; waitFor alone would not move that clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    private Map<String, Envelope> server(String folder) {
        // Maps subject to envelope; two messages with one subject would keep only the last.
        Map<String, Envelope> mail = new HashMap<>();
        long[] uids = api.uidsByFolder(account.name, folder).toBlocking().first().getMsguids();
        // An empty folder skips the second request and yields an empty map.
        if (uids.length > 0) {
            for (Envelope e : api.messagesByMsgUIDs(account.name, folder, new MsgUIDSet(uids, null)).toBlocking().first().getMessages()) {
                mail.put(e.getSubject(), e);
            }
        }
        return mail;
    }

    private static IDrawerItem<?> drawerItem(MaterialDrawerSliderView slider, String folder) {
        // Matches items whose tag is a Folder by full name, such as INBOX/Projects; null when the
        // drawer has none yet.
        for (IDrawerItem<?> item : slider.getItemAdapter().getAdapterItems()) {
            if (item.getTag() instanceof Folder && folder.equals(((Folder) item.getTag()).getFullname())) {
                return item;
            }
        }
        return null;
    }

    private View row(String subject) {
        ViewGroup list = activity.findViewById(R.id.message_list);
        // Only rows the list has laid out are its children, so a row scrolled away or not yet
        // bound gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.textSubject);
            // A hidden subject text does not count.
            if (text != null && text.getVisibility() == View.VISIBLE && subject.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private TreeSet<String> subjects() {
        // A TreeSet gives sorted, duplicate-free subjects and equals any Set with the same
        // strings, such as the Set.of values the tests compare with.
        TreeSet<String> subjects = new TreeSet<>();
        collect(activity.findViewById(R.id.message_list_frame), R.id.textSubject, subjects);
        return subjects;
    }

    private static void collect(View view, int id, TreeSet<String> subjects) {
        // Visibility is checked on this view alone, not on its ancestors.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            subjects.add(((TextView) view).getText().toString());
        }
        // Recurses into every child whether or not this view matched.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, subjects);
            }
        }
    }
}
