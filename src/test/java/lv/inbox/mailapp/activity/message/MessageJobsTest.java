/*
 * Runs the message viewer end to end under Robolectric: anna logs in against a StandInServer, her
 * INBOX is synced into the local envelope store, and MessageActivity is built from the same extras
 * the envelope list sends. Each test then acts through the toolbar menu, the pager or the
 * attachment dialogs, and checks three places: the views of the visible page, the local
 * EnvelopeDataSource rows, and the server as read through the app's own MailApiService. Loading,
 * marking and moving finish asynchronously, so every check polls through waitFor, which moves the
 * main looper's clock on between polls. open must run first, because it sets controller and api,
 * which the other helpers use.
 */
package lv.inbox.mailapp.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.compose.ComposeJobsTest;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.message.attachment.AttachmentListDialogFragment;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.sync.MailSyncAdapterTest;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.FolderListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * The message viewer opened as the message list opens it, on the INBOX that the sync fetched from
 * the stand-in server; menu items are tapped in the action bar's own menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComposeJobsTest.ShadowWebSettingsCompat.class)
public class MessageJobsTest {
    /**
     * Used as the login, as the user key of the local store, and as the mailbox argument of every
     * server call.
     */
    private static final String ANNA = "anna@mail.example";
    private static final String LUNCH = "Lunch on Friday?";
    private static final String MINUTES = "Minutes";
    /**
     * Started fresh in every setUp and stopped in tearDown.
     */
    private StandInServer server;
    private Context context;
    private AppConf appConf;
    private Account anna;
    /**
     * Local store scoped to ANNA; the _id values of its rows are what the viewer intents carry as
     * ENVELOPE_ROWID.
     */
    private EnvelopeDataSource envelopes;
    /** The server's side, through the app's own client. */
    private MailApiService api;
    /** The last viewer that open started. */
    private ActivityController<MessageActivity> controller;

    /**
     * The order is needed: the server must be up before login, login yields the Account that the
     * sync needs, and the sync fills the INBOX rows that open searches. If the sync is left out,
     * open finds no matching row.
     */
    @Before
    public void setUp() throws Exception {
        server = LoginTest.start();
        context = ApplicationProvider.getApplicationContext();
        appConf = MailAppApplication.getComponent(context).appConf();
        anna = LoginTest.login(context, appConf, ANNA, "anna-pass");
        envelopes = new EnvelopeDataSource(context, ANNA);
        MailSyncAdapterTest.sync(context, anna, 130, "INBOX", false);
    }

    /**
     * Stops the server that setUp started, so one test's server state does not carry into the
     * next.
     */
    @After
    public void tearDown() throws Exception {
        LoginTest.stop(server);
    }

    /**
     * The read state is checked in two stages: first the local row turns seen, and only later does
     * the server copy carry SEEN, at a point where the op-log must be empty because its queued
     * action has been replayed.
     */
    @Test
    public void openingAnUnreadMessageShowsItAndMarksItReadLocallyThenOnTheServer() throws Exception {
        MessageActivity activity = open("INBOX", LUNCH);
        // The default of -1 would only appear if open found no row with that subject.
        long row = activity.getIntent().getLongExtra(EnvelopeListFragment.ENVELOPE_ROWID, -1);
        assertTrue(text(activity, R.id.message_view_from).contains("janis@mail.example"));
        assertTrue(body(activity).contains("<p>Shall we meet at noon?</p>"));
        // the sender's scripts do not run
        assertFalse(((WebView) page(activity).getView().findViewById(R.id.message_content_view)).getSettings().getJavaScriptEnabled());

        waitFor(() -> envelopes.getEnvelopeByRowId(row).isSeen());
        // The uid stored on the local row is the server's key for the message, and api.message
        // uses it.
        long uid = envelopes.getEnvelopeByRowId(row).getMsguid();
        // The viewer fetched the body with peek: only the op-log's replay in the requested sync marks it.
        waitFor(() -> List.of(api.message(ANNA, "INBOX", uid, "html", true, false, 1000).toBlocking().first().flags).contains("SEEN")
                && new OpLogDataSource(context, anna, appConf).getActions().length == 0);
    }

    /**
     * From MINUTES at page 0, page 1 shows LUNCH, so the pager lists the INBOX in that order.
     */
    @Test
    public void swipingShowsTheNextMessage() throws Exception {
        MessageActivity activity = open("INBOX", MINUTES);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // A title of "2 <of> 2" shows that the pager holds exactly two INBOX messages and now
        // shows the second.
        waitFor(() -> LUNCH.equals(text(activity, R.id.message_view_subject))
                && ("2 " + activity.getString(R.string.of) + " 2").contentEquals(activity.getTitle()));
    }

    @Test
    public void deleteHidesTheRowAndMoveTakesTheMessageToTheChosenFolder() throws Exception {
        MessageActivity deleting = open("INBOX", MINUTES);
        long deleted = deleting.getIntent().getLongExtra(EnvelopeListFragment.ENVELOPE_ROWID, -1);
        // Delete finishes the viewer at once, but the local row changes state asynchronously, so
        // the state-4 check is polled rather than asserted.
        click(deleting, R.id.message_view_action_delete);
        assertTrue(deleting.isFinishing());
        waitFor(() -> contains(envelopes.idsForState("INBOX", 4), deleted));

        MessageActivity moving = open("INBOX", LUNCH);
        long row = moving.getIntent().getLongExtra(EnvelopeListFragment.ENVELOPE_ROWID, -1);
        click(moving, R.id.message_view_action_move);
        // The Move item only shows the FolderChooser fragment; the test then calls
        // onFolderSelected directly instead of tapping inside the chooser.
        assertNotNull(moving.getSupportFragmentManager().findFragmentByTag("FolderChooser"));
        moving.onFolderSelected(new Folder("Projects", "INBOX/Projects", 0, 0, 0, 0, false), new long[]{row});
        waitFor(moving::isFinishing);
        // Once the viewer has finished, no INBOX row is left in state 2; the server side is then
        // checked by subject.
        assertEquals(0, envelopes.idsForState("INBOX", 2).length);
        waitFor(() -> subjects("INBOX/Projects").contains(LUNCH));
    }

    @Test
    public void movingRowsOfTwoFoldersMovesEachRowsOwnMessage() throws Exception {
        // Syncing INBOX/Projects first gives "Plan draft" a local row, so rows from two folders
        // can be passed together.
        MailSyncAdapterTest.sync(context, anna, 130, "INBOX/Projects", false);
        MessageActivity moving = open("INBOX", MINUTES);
        long[] rows = {row("INBOX", MINUTES), row("INBOX/Projects", "Plan draft")};
        moving.onFolderSelected(new Folder("trash", "INBOX/trash", 0, 0, 0, 0, false), rows);
        // row returns -1 once a row is gone, so both rows must leave their own folders, even
        // though the viewer shows only MINUTES.
        waitFor(() -> row("INBOX", MINUTES) < 0 && row("INBOX/Projects", "Plan draft") < 0);
        // LUNCH staying put shows that only the listed rows moved.
        assertTrue(row("INBOX", LUNCH) >= 0);
    }

    @Test
    public void aMoveThatFailsTakesTheLoadingOff() throws Exception {
        MessageActivity moving = open("INBOX", LUNCH);
        long row = row("INBOX", LUNCH);
        // With the row deleted beforehand, the move has nothing to resolve and fails.
        envelopes.deleteByRowids(new long[]{row}); // a sync took the mail away meanwhile
        moving.onFolderSelected(new Folder("Projects", "INBOX/Projects", 0, 0, 0, 0, false), new long[]{row});
        // The loading dialog shows as soon as onFolderSelected returns, and it must close again
        // after the failure.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor(() -> !loading.isShowing());
    }

    @Test
    public void aNewIntentKeepsItsMessageThroughTheResume() throws Exception {
        // This first open only supplies a MINUTES intent; the next open replaces controller with a
        // LUNCH viewer.
        Intent minutes = open("INBOX", MINUTES).getIntent();
        MessageActivity activity = open("INBOX", LUNCH);
        // Pause, newIntent, resume is the lifecycle a new intent gets while the activity is on
        // top; after the resume the page must show the new intent's message, not LUNCH.
        controller.pause();
        controller.newIntent(minutes);
        controller.resume();
        waitFor(() -> MINUTES.equals(text(activity, R.id.message_view_subject)));
    }

    @Test
    public void unsubscribeReportSpamAndNotSpam() throws Exception {
        MessageActivity activity = open("INBOX", LUNCH);
        click(activity, R.id.message_view_action_unsubscribe);
        waitFor(() -> activity.getString(R.string.unsubscribed).equals(ShadowToast.getTextOfLatestToast()));

        click(activity, R.id.message_view_action_report_spam);
        waitFor(activity::isFinishing);
        assertEquals(List.of(LUNCH), subjects("INBOX/spam"));
        // After the spam move, one INBOX row in state 2 remains, which is MINUTES.
        assertEquals(1, envelopes.idsForState("INBOX", 2).length);

        // The spam folder is synced so that LUNCH has a local row there that open can find.
        MailSyncAdapterTest.sync(context, anna, 130, "INBOX/spam", false);
        MessageActivity spam = open("INBOX/spam", LUNCH);
        click(spam, R.id.message_view_action_not_spam);
        waitFor(spam::isFinishing);
        assertTrue(subjects("INBOX").contains(LUNCH));
        assertEquals(0, envelopes.idsForState("INBOX/spam", 2).length);
    }

    @Test
    public void showSourceShowsTheRawMessage() throws Exception {
        MessageActivity activity = open("INBOX", LUNCH);
        click(activity, R.id.message_view_action_show_source);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric records started activities without launching them, so the source screen is
        // built from the captured intent.
        MessageSourceActivity source = Robolectric.buildActivity(MessageSourceActivity.class, intent).setup().get();
        waitFor(() -> ((TextView) source.findViewById(R.id.message_source)).getText().toString().contains("Subject: " + LUNCH));
    }

    @Test
    public void attachmentsAreListedDownloadedAndShown() throws Exception {
        MessageActivity activity = open("INBOX", MINUTES);
        // The attachment container shows only once the message has loaded with its attachment.
        waitFor(() -> page(activity).getView().findViewById(R.id.show_attachments_container).getVisibility() == View.VISIBLE);

        attachmentAction(activity, DialogInterface.BUTTON_POSITIVE);
        // The positive button queues a DownloadManager request, which is read back as request 0
        // from the shadow.
        DownloadManager.Request request = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        ShadowDownloadManager.ShadowRequest download = shadowOf(request);
        assertTrue(download.getUri().toString().startsWith(appConf.getMapiEndpoint()));
        // The path ends in the attachment's index; 0 because MINUTES has one attachment.
        assertTrue(download.getUri().getPath().endsWith("/attachments/0"));
        String token = AccountManager.get(context).peekAuthToken(anna, appConf.getAccountType());
        // The request carries a Bearer header with the auth token the AccountManager holds for
        // anna.
        assertTrue(download.getRequestHeaders().contains(android.util.Pair.create("Authorization", "Bearer " + token)));

        attachmentAction(activity, DialogInterface.BUTTON_NEUTRAL);
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] view = new Intent[1];
        // The neutral button fetches the file first and only then starts the viewer, so the
        // started intent is polled for.
        waitFor(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The shown file sits in the cache directory under the last segment of the intent's data
        // URI.
        File shown = new File(context.getCacheDir(), view[0].getData().getLastPathSegment());
        assertEquals("1. Budget\n2. Plans\n", new String(Files.readAllBytes(shown.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void replyReplyAllAndForwardOpenComposeWithTheMessage() throws Exception {
        MessageActivity activity = open("INBOX", MINUTES);
        // MINUTES has a single recipient, so reply-all is hidden.
        assertFalse("one recipient: no reply-all", menu(activity).findItem(R.id.message_view_action_reply_all).isVisible());
        int[] items = {R.id.message_view_action_reply, R.id.message_view_action_reply_all, R.id.message_view_action_forward};
        // The compose action is the item's index plus one: 1 for reply, 2 for reply-all, 3 for
        // forward. Each pass pops the intent that its own click started.
        for (int i = 0; i < items.length; i++) {
            click(activity, items[i]);
            Intent compose = shadowOf(activity).getNextStartedActivity();
            assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
            assertEquals(i + 1, compose.getIntExtra(ComposeFragment.COMPOSE_ACTION, 0));
            assertEquals(MINUTES, ((Message) compose.getSerializableExtra(ComposeFragment.MESSAGE)).getSubject());
            assertEquals(ANNA, compose.getStringExtra(Prefs.ACTIVE_USER));
        }
    }

    /** The intent EnvelopeListFragment.showMessage gives for the row with that subject. */
    private MessageActivity open(String folder, String subject) throws Exception {
        // Mirrors the list's extras so that the viewer builds its pager from the same query and
        // position.
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(EnvelopeListFragment.FROM_MAIN_ACTIVITY, true);
        intent.putExtra(Prefs.ACTIVE_USER, ANNA);
        try (Cursor c = envelopes.getCursorForEnvelopesByFolderFlagAndQuery(folder, 0, null)) {
            // The loop does not stop at the first match, so if two rows share a subject, the last
            // one wins.
            while (c.moveToNext()) {
                if (subject.equals(EnvelopeHelper.cursorToEnvelope(c, appConf).getSubject())) {
                    intent.putExtra(EnvelopeListFragment.ENVELOPE_ROWID, c.getLong(c.getColumnIndex("_id")));
                    // The cursor position becomes the pager index, because the viewer reads the
                    // same folder query (flag 0, no search text).
                    intent.putExtra(EnvelopeListFragment.ENVELOPE_POSITION, c.getPosition());
                }
            }
        }
        intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), folder);
        intent.putExtra(EnvelopeListFragment.FILTER_FLAG_KEY, 0);
        // setup runs create, start and resume, so the page starts loading straight away.
        controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        MessageActivity activity = controller.get();
        // Waits until the visible page shows this subject and its WebView has been given HTML.
        waitFor(() -> subject.equals(text(activity, R.id.message_view_subject)) && body(activity) != null);
        // Starts done while opening are dropped, so getNextStartedActivity later only returns what
        // the test's own clicks start.
        shadowOf(activity).clearNextStartedActivities();
        // The client comes from the page's own serviceBuilderFactory for anna's account, so the
        // test talks to the server the way the app does.
        api = page(activity).serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(anna)).build(MailApiService.class);
        return activity;
    }

    /** The row of the folder's mail with that subject, or -1. */
    private long row(String folder, String subject) {
        // Returns the first match, whereas open keeps the last one; -1 means the subject is not in
        // the folder.
        try (Cursor c = envelopes.getCursorForEnvelopesByFolderFlagAndQuery(folder, 0, null)) {
            while (c.moveToNext()) {
                if (subject.equals(EnvelopeHelper.cursorToEnvelope(c, appConf).getSubject())) {
                    return c.getLong(c.getColumnIndex("_id"));
                }
            }
        }
        return -1;
    }

    /** The pager's page on screen: the only one whose menu shows. */
    private static MessageFragment page(MessageActivity activity) {
        // The ViewPager also keeps its neighbouring pages; only the current one has its menu
        // visible, and getView is checked so its views can be searched.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment && f.isMenuVisible() && f.getView() != null) {
                return (MessageFragment) f;
            }
        }
        return null;
    }

    private static String text(MessageActivity activity, int id) {
        MessageFragment page = page(activity);
        // Returns null before any page is on screen, so waitFor conditions written as
        // constant.equals(text(...)) stay false instead of throwing.
        return page == null ? null : ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static String body(MessageActivity activity) {
        // Expects a page on screen. The result is the HTML of the last loadDataWithBaseURL, or
        // null before any load.
        WebView web = page(activity).getView().findViewById(R.id.message_content_view);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static Menu menu(MessageActivity activity) {
        // Idles first, so pending menu inflation and invalidation are applied before the toolbar's
        // menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private static void click(MessageActivity activity, int item) {
        // performIdentifierAction returns true only when an item with that id handled the action;
        // the idle afterwards runs whatever the handler posted.
        assertTrue(menu(activity).performIdentifierAction(item, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the attachment list, taps its one row and then the given button of the row's dialog. */
    private static void attachmentAction(MessageActivity activity, int button) {
        page(activity).getView().findViewById(R.id.show_attachments).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AttachmentListDialogFragment list = (AttachmentListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Attachments");
        ListView rows = ((AlertDialog) list.requireDialog()).getListView();
        // populateItems makes the ListView create its child views, so getChildAt(0) exists.
        shadowOf(rows).populateItems();
        assertEquals(1, rows.getCount());
        // Tapping the row opens a dialog of its own, which is then the latest dialog and holds the
        // requested button.
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The folder's subjects as the server holds them. */
    private List<String> subjects(String folder) {
        List<String> subjects = new ArrayList<>();
        // Makes one message call per uid and keeps the server's uid order, which the List.of
        // comparison depends on.
        for (long uid : api.uidsByFolder(ANNA, folder).toBlocking().first().getMsguids()) {
            subjects.add(api.message(ANNA, folder, uid, "html", true, false, 1000).toBlocking().first().getSubject());
        }
        return subjects;
    }

    /**
     * A linear scan over the ids returned by idsForState.
     */
    private static boolean contains(long[] rows, long row) {
        for (long r : rows) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    /** The viewer shows the body after a posted delay, so the clock moves on while waiting. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        LoginTest.waitFor(() -> {
            // Each poll idles 100 ms of virtual time, so postDelayed work such as the body load
            // gets to fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
