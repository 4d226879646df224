/*
 * Runs MailSyncAdapter jobs one at a time on a worker thread, against a local server from
 * LoginTest.start() and an account logged in during setUp. Each test passes its own SYNC_KEY value
 * and folder to sync(), and reads the result through EnvelopeDataSource, the op log, the outbox or
 * posted notifications. Server-side changes are made with MailApiService built from the adapter's
 * own serviceBuilderFactory. The next sync must then have applied them. pushedNotification() is
 * shared by two tests and leaves the new mail's uid in fresh for their checks.
 */
package lv.inbox.mailapp.sync;

import static lv.inbox.auth.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.Arrays;
import java.util.Date;

import javax.mail.inbox.InternetAddress;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.notification.PushNotificationReplyActivity;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.rest.model.MessagesMove;
import lv.inbox.mailapp.rest.model.MultipleMessageUpdate;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.util.AppConf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * The sync jobs, run as MailSyncWorker runs them (a plain MailSyncAdapter, onPerformSync on a worker
 * thread), against the stand-in server; the test changes the server through the app's own client.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSyncAdapterTest {
    /**
     * Both the account name and the user part of every API call.
     */
    private static final String USER = "anna@mail.example";
    private StandInServer server;
    private Context context;
    private AppConf appConf;
    private Account account;
    private EnvelopeDataSource envelopes;
    private MailApiService api;
    /**
     * Set by pushedNotification() and read by the tests' lambdas afterwards.
     */
    private long fresh;

    @Before
    public void setUp() throws Exception {
        server = LoginTest.start();
        context = ApplicationProvider.getApplicationContext();
        // Fixed before the first adapter is built, so code reading the device id gets the same
        // value on every run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        appConf = MailAppApplication.getComponent(context).appConf();
        account = LoginTest.login(context, appConf, USER, "anna-pass");
        envelopes = new EnvelopeDataSource(context, USER);
        // The adapter is built only for its serviceBuilderFactory, with the same constructor
        // arguments sync() uses.
        api = new MailSyncAdapter(context, true, false).serviceBuilderFactory
                .create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);
    }

    @After
    public void tearDown() throws Exception {
        LoginTest.stop(server);
    }

    private void sync(int key, String folder, boolean fromPush) throws InterruptedException {
        sync(context, account, key, folder, fromPush);
    }

    /** One sync as MailSyncWorker runs it: a plain MailSyncAdapter on a worker thread; other job tests use it too. */
    public static void sync(Context context, Account account, int key, String folder, boolean fromPush) throws InterruptedException {
        Bundle extras = new Bundle();
        // Key 0 leaves SYNC_KEY out entirely, as the push sync does; folder may be null for jobs
        // without one.
        if (key != 0) {
            extras.putInt("SYNC_KEY", key);
        }
        extras.putString("FOLDER_KEY", folder);
        extras.putBoolean("from_push", fromPush);
        SyncResult result = new SyncResult();
        MailSyncAdapter adapter = new MailSyncAdapter(context, true, false);
        // A new adapter per call, with a null provider client, run off the calling thread and
        // joined so results are in place before asserting.
        Thread worker = new Thread(() -> adapter.onPerformSync(account, extras, MailAppApplication.getComponent(context).appConf().getContentAuthority(), null, result));
        worker.start();
        worker.join();
        // Fails with the result's debug string when the sync reported any error.
        assertFalse(result.toDebugString(), result.hasError());
    }

    private long[] serverUids(String folder) {
        return api.uidsByFolder(USER, folder).toBlocking().first().getMsguids();
    }

    /** Moves the first mail of Projects into INBOX as unread: new mail for INBOX. */
    private long newMailInInbox() {
        // Takes the first mail of Projects, marks it unread, moves it, and returns INBOX's last
        // uid, assuming the moved mail gets the highest uid there: INBOX [3, 7] becoming [3, 7, 8]
        // gives 8.
        long uid = serverUids("INBOX/Projects")[0];
        api.updateMessageFlags(USER, "INBOX/Projects", MultipleMessageUpdate.Builder.create(new Long[]{uid}, "SEEN", false)).toBlocking().first();
        api.moveMessages(USER, "INBOX/Projects", new MessagesMove("INBOX", new long[]{uid})).toBlocking().first();
        long[] inbox = serverUids("INBOX");
        return inbox[inbox.length - 1];
    }

    private Envelope local(long msguid) {
        return local("INBOX", msguid);
    }

    private Envelope local(String folder, long msguid) {
        // Scans all rows of the folder in state 2; null when none has the uid, which the delete
        // test reads as removed.
        for (long row : envelopes.idsForState(folder, 2)) {
            Envelope e = envelopes.getEnvelopeByRowId(row);
            if (e.getMsguid() == msguid) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void folderSyncFillsTheListAndTheNextSyncAppliesTheServersChanges() throws Exception {
        long[] inbox = serverUids("INBOX");
        sync(130, "INBOX", false);
        // After the first sync the local list holds as many mails as the server's INBOX.
        assertEquals(inbox.length, envelopes.idsForState("INBOX", 2).length);

        // Three server changes, a flag, a delete and a new unread mail, all to be picked up by one
        // sync.
        api.updateMessageFlags(USER, "INBOX", MultipleMessageUpdate.Builder.create(new Long[]{inbox[1]}, "FLAGGED", true)).toBlocking().first();
        api.deleteMessages(USER, "INBOX", Long.toString(inbox[0])).toBlocking().first();
        long fresh = newMailInInbox();
        sync(130, "INBOX", false);

        assertFalse(envelopes.exists("INBOX", inbox[0]));
        assertTrue(local(inbox[1]).isImportant());
        assertTrue(local(fresh).isUnseen());
    }

    @Test
    public void localMarkReadMoveAndDeleteReachTheServerThroughTheOpLog() throws Exception {
        sync(130, "INBOX", false);
        long[] inbox = serverUids("INBOX");
        // Marking the mail unread on the server first makes the logged seen flag a real change.
        api.updateMessageFlags(USER, "INBOX", MultipleMessageUpdate.Builder.create(new Long[]{inbox[0]}, "SEEN", false)).toBlocking().first();
        OpLogDataSource opLog = new OpLogDataSource(context, account, appConf);
        // Logged in this order: mark seen, move to Projects, delete another mail, so INBOX loses
        // two.
        opLog.flagMessage(new EnvelopeKey[]{EnvelopeKey.create(inbox[0], "INBOX")}, Envelope.BIT_FLAG_SEEN, true);
        opLog.moveMessage("INBOX", "INBOX/Projects", new long[]{inbox[0]});
        opLog.deleteMessagesByFolder("INBOX", new long[]{inbox[1]});

        sync(160, "INBOX", false);

        // Every logged action is removed once sent.
        assertEquals(0, opLog.getActions().length);
        assertEquals(inbox.length - 2, serverUids("INBOX").length);
        long[] projects = serverUids("INBOX/Projects");
        sync(130, "INBOX/Projects", false);
        // The moved mail is taken as Projects' last uid and must still carry the seen flag.
        assertTrue(local("INBOX/Projects", projects[projects.length - 1]).isSeen());
    }

    @Test
    public void aQueuedMailIsSentAndLeavesTheOutbox() throws Exception {
        OutboxDataSource outbox = new OutboxDataSource(context);
        MessageQueueingTask.MessageData data = new MessageQueueingTask.MessageData("Anna",
                new InternetAddress[]{new InternetAddress("janis@mail.example")}, new InternetAddress[0],
                new InternetAddress[0], "From the outbox", "<p>hi</p>", new ComposeAttachment[0], null, 0, 1, null);
        // Queued with STATUS_QUEUED so the sync picks it up.
        outbox.add(new OutboxItem(-1, 0, USER, data, data.subject, data.toInetAddress, new Date(), 0,
                OutboxItem.STATUS_QUEUED, null, new Date(), null, 0, 1, false, null));

        sync(1024, null, false);

        assertEquals(0, outbox.size(account));
        long[] sent = serverUids("INBOX/sent");
        // The sent copy is taken to be the last uid in INBOX/sent.
        assertEquals("From the outbox", api.message(USER, "INBOX/sent", sent[sent.length - 1], "html", true, false, 1000)
                .toBlocking().first().getSubject());
    }

    /** New mail comes to INBOX and a push for INBOX syncs it: the notification that the sync posts. */
    private Notification pushedNotification() throws InterruptedException {
        // INBOX is synced first so the later push sync sees only the new mail as new.
        sync(130, "INBOX", false);
        fresh = newMailInInbox();
        sync(0, "INBOX", true);
        // Idling the main looper lets work the sync posted there run before the notification is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the local row id of the new mail, cast to int.
        return shadowOf(nm).getNotification((int) envelopes.getRowIdByEnvelope(local(fresh)));
    }

    @Test
    public void aPushForAFolderSyncsItAndPostsANotificationWhoseReplyOpensCompose() throws Exception {
        Notification notification = pushedNotification();
        assertEquals(fresh, notification.extras.getLong("MESSAGE_UID"));
        // Two actions: reply at index 0, delete at index 1.
        assertEquals(2, notification.actions.length);

        Intent reply = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(PushNotificationReplyActivity.class.getName(), reply.getComponent().getClassName());
        PushNotificationReplyActivity activity = org.robolectric.Robolectric.buildActivity(PushNotificationReplyActivity.class, reply).create().get();
        assertEquals("lv.inbox.mailapp.activity.compose.ComposeActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The reply path marks the mail seen asynchronously, so the test polls.
        waitFor(() -> local(fresh).isSeen());
    }

    @Test
    public void theNotificationsDeleteActionDeletesTheMailHereAndOnTheServer() throws Exception {
        Intent delete = shadowOf(pushedNotification().actions[1].actionIntent).getSavedIntent();
        org.robolectric.Robolectric.buildService(ReplyMessageCancelIntent.class, delete).create().startCommand(0, 1);
        // Polls until the mail is gone both locally and from the server's INBOX.
        waitFor(() -> local(fresh) == null && Arrays.stream(serverUids("INBOX")).noneMatch(uid -> uid == fresh));
    }

    @Test
    public void thePingGetsItsPong() throws Exception {
        // A one-element array so the anonymous receiver can set the flag.
        final boolean[] pong = {false};
        IntentFilter filter = new IntentFilter(MailSyncAdapter.SYNC_PONG);
        // The filter requires the package name as category.
        filter.addCategory(context.getPackageName());
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                pong[0] = true;
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        sync(4096, null, false);
        // Idled so the pong broadcast is delivered before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(pong[0]);
    }
}
