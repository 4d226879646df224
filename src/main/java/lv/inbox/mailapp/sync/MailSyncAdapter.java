/*
 * Runs the sync jobs picked by the bit mask in a fixed order: op-log replay, outbox flush, folder
 * list, then the folder-bound jobs (reset, refresh, load more, search, counters). Every job goes
 * through run, so one failure is counted in SyncResult and the jobs after it still run. Folder
 * sync compares local and server msguids, stores new ones as empty rows and fills them a page at a
 * time through fill. Search and load more use the same row model. The static helpers schedule
 * one-off and periodic runs on WorkManager.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.gson.Gson;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.MyFirebaseMessagingService;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogHelper;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxHelper;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.FolderDelta;
import lv.inbox.mailapp.rest.model.FolderState;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.model.MessageList;
import lv.inbox.mailapp.rest.model.MessagesMove;
import lv.inbox.mailapp.rest.model.MsgUIDSet;
import lv.inbox.mailapp.rest.model.MultipleMessageUpdate;
import lv.inbox.mailapp.rest.model.RestResource;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.MailerApiService;
import lv.inbox.mailapp.rest.retrofit.MailerRequestBuilder;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.StringUtils;
import lv.inbox.mailapp.util.log.Logger;
import lv.inbox.v2.compat.AccountmanagerKt;
import lv.inbox.v2.folders.data.FolderRepository;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.rest.UserAuthentication;
import lv.inbox.v2.sync.MailSyncWorker;
import lv.inbox.v2.sync.ParcelableKt;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

import rx.Observable;

/**
 * The mail sync engine. MailSyncWorker builds it as a plain object and calls onPerformSync on its
 * worker thread, so every server call here is synchronous. The SYNC_KEY extra is a bit mask of
 * jobs (see the constants below); FOLDER_KEY names the folder, QUERY_KEY the search text and
 * from_push marks a sync asked for by a push message. Each job talks to MAPI and writes the local
 * envelope, op-log and outbox tables and the Room folder table. A SYNC_STATE broadcast goes out
 * when a sync starts and when it ends.
 */
public class MailSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "MailSyncAdapter";

    /**
     * Action of the start and end broadcasts; the three extras below carry the account name, a
     * status text and whether a sync is running.
     */
    public static final String SYNC_STATE = MailSyncAdapter.class.getName() + ".SYNC_STATE";
    /**
     * Action sent in answer to the SYNC_PING bit, before any other job.
     */
    public static final String SYNC_PONG = MailSyncAdapter.class.getName() + ".SYNC_PONG";
    public static final String SYNC_ACCOUNT = "SYNC_ACCOUNT";
    public static final String SYNC_MESSAGE = "SYNC_MESSAGE";
    public static final String SYNC_IS_SYNCING = "SYNC_IS_SYNCING";

    /** SYNC_KEY bits: 130 = refresh a folder, 160/162 = replay the op-log (and refresh). */
    public static final int SYNC_FOLDER = 2;
    public static final int SYNC_FOLDER_LIST = 8;
    public static final int SYNC_OPLOG = 32;
    public static final int SYNC_LOAD_MORE = 64;
    public static final int SYNC_COUNTERS = 128;
    public static final int SYNC_SEARCH = 256;
    public static final int SYNC_RESET = 512;
    public static final int SYNC_OUTBOX = 1024;
    public static final int SYNC_PING = 4096;

    /**
     * Number of empty rows loaded per fill call and of hits asked for per search.
     */
    static final int PAGE_SIZE = 25;
    /**
     * Length limit passed when a notification's message is loaded: 500 × 1024 = 512000.
     */
    private static final int MAX_MESSAGE_LENGTH = 500 * 1024;

    /** One flush at a time, so two overlapping syncs never send the same queued mail twice. */
    private static final Object OUTBOX_LOCK = new Object();

    @Inject AccountManager accountManager;
    @Inject ContentResolver contentResolver;
    @Inject AppConf appConf;
    @Inject Prefs prefs;
    @Inject ServiceBuilder.Factory serviceBuilderFactory;
    @Inject MailerApiService.Factory mailerApiServiceFactory;
    @Inject Logger logger;
    @Inject FolderSync folderSync;
    @Inject FolderRepository folderRepository;
    @Inject lv.inbox.v2.rest.ServiceBuilder.Factory serviceBuilderFactoryV2;
    @Inject UserDataSyncer.Factory userDataSyncerFactory;

    /**
     * Reads queued outbox items and serializes search queries.
     */
    private final Gson gson = new Gson();

    public MailSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        // Fills the @Inject fields from the app component; none of them is set before this call.
        MailAppApplication.getComponent(context).inject(this);
    }

    /**
     * Queues one run of the sync with these extras; the authority is always the app's provider.
     */
    public static void requestSync(Account account, String authority, Bundle extras, Context context) {
        MailSyncWorker.requestSync(context, extras, account);
    }

    /**
     * Keeps one periodic sync per account: op-log, outbox and INBOX, every sync interval minutes
     * (WorkManager runs nothing more often than every 15 minutes).
     */
    public static void enableSyncOnce(Account account, String authority, Context context) {
        Bundle extras = new Bundle();
        // Adds up to 1186 (128 + 32 + 2 + 1024): counters, op-log, folder refresh and outbox on
        // every periodic run.
        extras.putInt("SYNC_KEY", SYNC_COUNTERS | SYNC_OPLOG | SYNC_FOLDER | SYNC_OUTBOX);
        extras.putString("FOLDER_KEY", "INBOX");
        // The account and the extras travel as parcelable entries in the worker's input Data,
        // under the worker's own keys.
        Data.Builder data = ParcelableKt.putParcelable(new Data.Builder(), MailSyncWorker.KEY_ACCOUNT, account);
        ParcelableKt.putParcelable(data, MailSyncWorker.KEY_PARCEL, extras);
        // A stored interval below 15 is raised to 15. For example, 5 gives 15 and 30 stays 30.
        int minutes = MailAppApplication.getComponent(context).prefs().getSyncIntervalMinutes();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(MailSyncWorker.class,
                Math.max(minutes, 15), TimeUnit.MINUTES).setInputData(data.build()).build();
        // The work is unique per account name. UPDATE applies the new request to an existing entry
        // of that name, so repeated calls do not add more periodic runs.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("mail-sync-" + account.name,
                ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /**
     * Works like Runnable but may throw checked exceptions, which run() catches.
     */
    private interface Job {
        void run() throws Exception;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // A call without an account or extras does nothing, not even the state broadcasts.
        if (account == null || extras == null) {
            return;
        }
        // A missing SYNC_KEY reads as 0; then only a push-flagged call gets past the check below.
        final int key = extras.getInt("SYNC_KEY", 0);
        final String folder = extras.getString("FOLDER_KEY");
        final boolean fromPush = extras.getBoolean("from_push", false);
        // The start broadcast goes out before any early return, and the finally block always sends
        // the matching end broadcast.
        broadcastState(account, "Syncing " + (folder != null ? folder : "account"), true);
        try {
            if ((key & SYNC_PING) != 0) {
                broadcast(new Intent(SYNC_PONG));
            }
            // A ping-only mask (4096) or an empty one returns here, after the pong, without
            // calling the server; a push still continues.
            if ((key & ~SYNC_PING) == 0 && !fromPush) {
                return;
            }
            // One MAPI client and one envelope store are built here and shared by all jobs of this
            // run. An error while building them fails the whole sync through the outer catch.
            MailApiService mapi = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
                    .build(MailApiService.class);
            EnvelopeDataSource eds = new EnvelopeDataSource(getContext(), account.name);

            // Op-log and outbox run first, so the server already has the queued local changes when
            // folders are read back below.
            if ((key & SYNC_OPLOG) != 0) {
                run(syncResult, "op-log", () -> replayOpLog(account, mapi));
            }
            if ((key & SYNC_OUTBOX) != 0) {
                run(syncResult, "outbox", () -> flushOutbox(account, mapi));
            }
            if ((key & SYNC_FOLDER_LIST) != 0) {
                boolean force = extras.getBoolean("FORCE_SYNC_FOLDER_LIST", false);
                run(syncResult, "folder list", () -> syncFolderList(account, force));
            }
            // Everything below needs a folder. Without FOLDER_KEY only the account-wide jobs above
            // run, and the counters job is skipped too.
            if (folder == null) {
                return;
            }
            // Reset deletes the folder's rows and saved state outside run, so a failure here ends
            // the sync. The reset bit also triggers the refresh below, which then runs as a first
            // sync and reports no new mail.
            if ((key & SYNC_RESET) != 0) {
                eds.deleteMessageByFolder(folder);
                eds.removeState(folder);
                eds.notifyChange();
            }
            // A push refreshes the folder even without SYNC_FOLDER, and only a push passes the new
            // envelopes on to notifications.
            if ((key & (SYNC_FOLDER | SYNC_RESET)) != 0 || fromPush) {
                run(syncResult, "folder", () -> {
                    List<Envelope> fresh = syncFolder(account.name, mapi, eds, folder);
                    if (fromPush) {
                        notifyNewMail(account, mapi, eds, folder, fresh);
                    }
                });
            }
            if ((key & SYNC_LOAD_MORE) != 0) {
                // Load more fills the next page of empty rows with the folder's saved state, which
                // may be null.
                run(syncResult, "load more", () -> fill(account.name, mapi, eds, folder, eds.getState(folder)));
            }
            if ((key & SYNC_SEARCH) != 0) {
                String query = extras.getString("QUERY_KEY");
                run(syncResult, "search", () -> search(account.name, mapi, eds, folder, query));
            }
            // This is skipped when the folder-list job already ran, because that job makes the
            // same FolderSync call.
            if ((key & SYNC_COUNTERS) != 0 && (key & SYNC_FOLDER_LIST) == 0) {
                run(syncResult, "counters", () -> folderSync.syncFolderList(getContext(), account, false));
            }
        } catch (Exception e) {
            // Reached only by errors outside run, such as building the client or the reset
            // deletes; these are counted like a job failure.
            logger.e(TAG, "Sync failed for " + account.name, e);
            syncResult.stats.numIoExceptions++;
        } finally {
            broadcastState(account, "", false);
        }
    }

    /** One failed job is logged and counted; the jobs after it still run. */
    private void run(SyncResult syncResult, String name, Job job) {
        try {
            job.run();
        } catch (Exception e) {
            logger.e(TAG, "Sync job '" + name + "' failed", e);
            // numIoExceptions is raised for every failure, whatever its kind.
            syncResult.stats.numIoExceptions++;
        }
    }

    private void broadcastState(Account account, String message, boolean syncing) {
        broadcast(new Intent(SYNC_STATE)
                .putExtra(SYNC_ACCOUNT, account.name)
                .putExtra(SYNC_MESSAGE, message)
                .putExtra(SYNC_IS_SYNCING, syncing));
    }

    /** The listeners filter on the package name as category. */
    private void broadcast(Intent intent) {
        Context context = getContext();
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(intent.addCategory(context.getPackageName()).setPackage(context.getPackageName()));
    }

    /** Waits for a call whose answer is not read; an error status throws. */
    private static void done(Observable<?> call) {
        // lastOrDefault waits for completion and, unlike first, does not fail on a call that emits
        // nothing; an error emitted by the call is rethrown here.
        call.toBlocking().lastOrDefault(null);
    }

    /**
     * Folder list into Room; the user data (profile, avatar) rides along, and its failure does
     * not fail the folder list.
     */
    private void syncFolderList(Account account, boolean force) {
        // When FolderSync returns false, the user data sync is skipped as well.
        if (!folderSync.syncFolderList(getContext(), account, force)) {
            return;
        }
        try {
            // The token is read blocking on this worker thread; a null result skips the user data
            // sync.
            UserAuthentication auth = AccountmanagerKt.userAuthenticationBlocking(
                    accountManager, account, appConf.getAccountType());
            if (auth != null) {
                userDataSyncerFactory.create(auth).performSync();
            }
        } catch (Exception e) {
            logger.e(TAG, "User data sync failed", e);
        }
    }

    /**
     * Brings one folder in line with the server: flag changes since the stored state (qsync), mail
     * gone from the server removed, new msguids added as empty rows, then the newest empty rows
     * filled. A changed uidvalidity drops the folder's rows first. Returns the envelopes of new
     * mail; none on the folder's first sync.
     */
    List<Envelope> syncFolder(String user, MailApiService mapi, EnvelopeDataSource eds, String folder)
            throws Exception {
        FolderState state = eds.getState(folder);
        // A folder counts as known only with a saved state and at least one row. Otherwise there
        // is no base for a delta, and no new mail is reported.
        boolean known = state != null && !eds.isEmpty(folder);
        if (known) {
            // qsync asks for the changes made since the stored highestmodseq, under the stored
            // uidvalidity.
            FolderDelta delta = mapi.qsync(user, folder, state.highestmodseq, state.uidvalidity).toBlocking().first();
            // A different uidvalidity means the stored msguids no longer match the server, so all
            // rows go and the folder is refilled as a first sync. A delta without a state is
            // treated as unchanged.
            if (delta.getState() != null && delta.getState().uidvalidity != state.uidvalidity) {
                eds.deleteMessageByFolder(folder);
                eds.removeState(folder);
                known = false;
            } else {
                eds.applyFlagChanges(folder, delta.getFlagChanges());
            }
        }
        // The full msguid list of the folder; comparing it with the local rows finds both removals
        // and additions. For example, local {1,2,3} and server {2,3,4,5} deletes 1 and adds empty
        // rows 5 and 4.
        MsgUIDSet server = mapi.uidsByFolder(user, folder).toBlocking().first();
        Set<Long> local = toSet(eds.getAllMsguidsInFolder(folder));
        Set<Long> remote = toSet(server.getMsguids());
        long[] vanished = minus(local, remote);
        if (vanished.length > 0) {
            eds.deleteByMsgUids(folder, vanished);
        }
        long[] fresh = minus(remote, local);
        if (fresh.length > 0) {
            // New rows carry no envelope yet; fill below loads them.
            eds.saveMsgUIDSet(folder, new MsgUIDSet(fresh, server.getState()));
        }
        // Only one page is filled, newest first. With more than 25 new mails, the rest stay empty
        // until a load more or a later sync.
        List<Envelope> loaded = fill(user, mapi, eds, folder, server.getState());
        // The state is saved after the fill, so the next qsync starts from this server state; a
        // null server state keeps the old one.
        if (server.getState() != null) {
            eds.saveState(folder, server.getState());
        }
        List<Envelope> result = new ArrayList<>();
        // Only new msguids that were loaded in this page are returned. Older empty rows that this
        // fill happened to load are left out.
        if (known) {
            Set<Long> freshSet = toSet(fresh);
            for (Envelope envelope : loaded) {
                if (freshSet.contains(envelope.getMsguid())) {
                    result.add(envelope);
                }
            }
        }
        return result;
    }

    /**
     * Loads one page of the newest still empty rows. Rows the server no longer returns are
     * dropped, so that they do not block the next page.
     */
    List<Envelope> fill(String user, MailApiService mapi, EnvelopeDataSource eds, String folder, FolderState state)
            throws Exception {
        // Takes up to PAGE_SIZE empty rows; when there are none, the server is not called.
        long[] page = eds.getEmptyMsgUids(folder, PAGE_SIZE);
        if (page.length == 0) {
            return new ArrayList<>();
        }
        // The state is sent along with the msguids and may be null, as with load more on a folder
        // without a saved state.
        MessageList list = mapi.messagesByMsgUIDs(user, folder, new MsgUIDSet(page, state)).toBlocking().first();
        Envelope[] envelopes = envelopesOf(list, folder);
        eds.saveEnvelopes(envelopes);
        Set<Long> got = new HashSet<>();
        for (Envelope envelope : envelopes) {
            got.add(envelope.getMsguid());
        }
        // For example, page [9,8,7] with only 9 and 7 returned deletes row 8.
        long[] missing = minus(toSet(page), got);
        if (missing.length > 0) {
            eds.deleteByMsgUids(folder, missing);
        }
        // A fixed-size list view of the array; the shown callers only read it.
        return Arrays.asList(envelopes);
    }

    /**
     * Server search; hits not yet stored get a row first, since saving only fills existing rows.
     */
    void search(String user, MailApiService mapi, EnvelopeDataSource eds, String folder, String query)
            throws Exception {
        // A null query means no search and no change to the store.
        if (query == null) {
            return;
        }
        // The query object is sent as URL-encoded JSON.
        String encoded = StringUtils.urlencode(gson.toJson(RestResource.Query.buildSearchQuery(query, folder)));
        MessageList list = mapi.searchFolder(user, folder, PAGE_SIZE, encoded).toBlocking().first();
        Envelope[] envelopes = envelopesOf(list, folder);
        List<Long> unknown = new ArrayList<>();
        for (Envelope envelope : envelopes) {
            if (!eds.exists(folder, envelope.getMsguid())) {
                unknown.add(envelope.getMsguid());
            }
        }
        if (!unknown.isEmpty()) {
            // Rows created for unknown hits carry no folder state (null).
            eds.saveMsgUIDSet(folder, new MsgUIDSet(ArrayUtils.toPrimitive(unknown.toArray(new Long[0])), null));
        }
        eds.saveEnvelopes(envelopes);
    }

    private static Envelope[] envelopesOf(MessageList list, String folder) {
        // A null list or message array gives an empty array, so callers save nothing.
        Envelope[] envelopes = list != null && list.getMessages() != null ? list.getMessages() : new Envelope[0];
        for (Envelope envelope : envelopes) {
            // Envelopes without a folder get the requested one in place, so they are stored under
            // it.
            if (envelope.getFolder() == null) {
                envelope.folder = folder;
            }
        }
        return envelopes;
    }

    /**
     * Sends the local changes queued in the op-log, oldest first. A sent entry is removed; a
     * failed one stays with its failure count raised and is tried again on the next replay.
     */
    void replayOpLog(Account account, MailApiService mapi) {
        OpLogDataSource opLog = new OpLogDataSource(getContext(), account, appConf);
        // Each entry is sent and removed on its own, so a failed entry does not stop the later
        // ones.
        for (OpLogHelper.Action action : opLog.getActions()) {
            try {
                replay(account.name, mapi, action);
                // An entry is removed only after replay returned normally.
                opLog.remove(action.id);
            } catch (Exception e) {
                logger.e(TAG, "Op-log entry " + action.id + " failed", e);
                opLog.setFailures(action.id, action.failures + 1);
            }
        }
    }

    /**
     * Parses the stored action text according to its code and makes the matching MAPI call.
     * Through done, a server error throws, and the entry is kept.
     */
    private void replay(String user, MailApiService mapi, OpLogHelper.Action action) throws Exception {
        switch (action.actionCode) {
            case OpLogHelper.ACTION_MOVE: {
                OpLogHelper.MoveAction move = OpLogHelper.moveActionFromString(action.action);
                MessagesMove body = new MessagesMove(move.toFolder, move.msguids);
                done(mapi.moveMessages(user, move.fromFolder, body));
                break;
            }
            case OpLogHelper.ACTION_DELETE: {
                OpLogHelper.DeleteAction delete = OpLogHelper.deleteActionFromString(action.action);
                // Delete takes the msguids as one comma list; for example, [4, 9] gives "4,9".
                String msguids = join(delete.msguids);
                done(mapi.deleteMessages(user, delete.folder, msguids));
                break;
            }
            case OpLogHelper.ACTION_FLAG: {
                OpLogHelper.FlagAction flag = OpLogHelper.flagActionFromString(action.action);
                // The flag bit is mapped to its server name, and the msguids are boxed for the
                // builder.
                MultipleMessageUpdate update = MultipleMessageUpdate.Builder.create(
                        ArrayUtils.toObject(flag.msguids), Envelope.flagbitsToString.get(flag.flag), flag.set);
                done(mapi.updateMessageFlags(user, flag.folder, update));
                break;
            }
            case OpLogHelper.ACTION_PURGE: {
                OpLogHelper.PurgeAction purge = OpLogHelper.purgeActionFromString(action.action);
                done(mapi.purgeFolder(user, purge.folder));
                break;
            }
            // An unknown code returns normally, so replayOpLog removes the entry.
            default:
                logger.e(TAG, "Unknown op-log action " + action.actionCode, null);
        }
    }

    /**
     * Sends this account's queued mail (drafts are saved instead). A sent mail leaves the
     * outbox; a failed one is marked failed with its error and try count. Attachments waiting for
     * Wi-Fi stay queued while on mobile data. The outbox counter is updated at the end.
     */
    void flushOutbox(Account account, MailApiService mapi) {
        // The static lock is shared by every adapter instance and is held for the whole flush,
        // counter update included.
        synchronized (OUTBOX_LOCK) {
            OutboxDataSource outbox = new OutboxDataSource(getContext());
            List<OutboxItem> items = new ArrayList<>();
            // Queued rows are copied into items and the cursor is closed before any network call,
            // so rows can be updated and deleted during the loop.
            Cursor cursor = outbox.queryQueued();
            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    items.add(OutboxHelper.cursorToItem(cursor, gson));
                }
            } finally {
                cursor.close();
            }
            for (OutboxItem item : items) {
                MessageQueueingTask.MessageData payload = item.getPayload();
                // Items of other accounts are skipped. So are Wi-Fi-only items with attachments
                // while on mobile data; they stay queued unchanged.
                if (!account.name.equals(item.getAccount())
                        || (payload.attachemntNetwork == Prefs.ATTACHMENT_DATA_NETWORK_WIFI_ONLY
                        && item.hasAttachment() && AndroidUtils.isMobileData(getContext()))) {
                    continue;
                }
                outbox.updateStatus(item.getId(), OutboxItem.STATUS_PROCESSING, 0, null);
                try {
                    payload.update(getContext());
                    MailerRequestBuilder builder = new MailerRequestBuilder();
                    builder.prepareMessage(payload.personalFrom, payload.toInetAddress, payload.ccInetAddress,
                            payload.bccInetAddress, payload.subject, payload.message, payload.getAttachments(),
                            payload.emailFrom);
                    // A mailer client is created per item for this account.
                    MailerApiService mailer = mailerApiServiceFactory.create(account);
                    if (item.getAction() == ComposeFragment.ACTION_SAVE_DRAFT) {
                        // The draft action saves to INBOX/draft instead of sending.
                        mailer.saveDraft(builder.build(), "INBOX/draft").toBlocking().lastOrDefault(null);
                    } else {
                        mailer.send(builder.build()).toBlocking().lastOrDefault(null);
                    }
                    // The item is deleted only after the call completed without error.
                    outbox.delete(new long[]{item.getId()});
                } catch (Exception e) {
                    logger.e(TAG, "Sending outbox item " + item.getId() + " failed", e);
                    // The try count is the value read before this flush plus one. The error text
                    // is stored, as "null" when the exception has no message.
                    outbox.updateStatus(item.getId(), OutboxItem.STATUS_FAILED, item.getTryCount() + 1,
                            String.valueOf(e.getMessage()));
                    // continue skips markOriginal, so the original message is touched only after a
                    // successful send.
                    continue;
                }
                markOriginal(account.name, mapi, item);
            }
            // The counter shows this account's outbox items left after the flush, that is, skipped
            // and failed ones.
            folderSync.setUnreadsFor(account, "SPECIAL/outbox", outbox.size(account));
        }
    }

    /**
     * The message a sent mail answers, forwards or continues: flagged answered / forwarded, or,
     * for a draft that was sent, removed. Failures here are only logged; the mail is sent.
     */
    private void markOriginal(String user, MailApiService mapi, OutboxItem item) {
        String folder = item.getFolder();
        long msguid = item.getMsguid();
        // With no folder or no positive msguid, the mail has no original to update.
        if (folder == null || msguid <= 0) {
            return;
        }
        try {
            switch (item.getAction()) {
                case ComposeFragment.ACTION_REPLY:
                case ComposeFragment.ACTION_REPLY_ALL:
                case ComposeFragment.ACTION_FORWARD: {
                    // Forward sets the forwarded flag; reply and reply-all set answered.
                    String flag = item.getAction() == ComposeFragment.ACTION_FORWARD
                            ? Envelope.FLAG_FORWARDED : Envelope.FLAG_ANSWERED;
                    MultipleMessageUpdate update = MultipleMessageUpdate.Builder.create(new Long[]{msguid}, flag, true);
                    done(mapi.updateMessageFlags(user, folder, update));
                    break;
                }
                case ComposeFragment.ACTION_CONTINUE_FROM_DRAFT:
                    // The server copy of the draft is deleted first, then its local row.
                    done(mapi.deleteMessages(user, folder, Long.toString(msguid)));
                    new EnvelopeDataSource(getContext(), user).deleteByMsgUids(folder, new long[]{msguid});
                    break;
                default:
            }
        } catch (Exception e) {
            logger.e(TAG, "Updating the original of outbox item " + item.getId() + " failed", e);
        }
    }

    /**
     * For each new unseen mail found by a push-triggered sync, loads the message and hands it to
     * NotificationBroadcastReceiver, which posts the notification.
     */
    private void notifyNewMail(Account account, MailApiService mapi, EnvelopeDataSource eds, String folder,
                               List<Envelope> fresh) throws Exception {
        for (Envelope envelope : fresh) {
            // Seen mail gets no notification.
            if (!envelope.isUnseen()) {
                continue;
            }
            long msguid = envelope.getMsguid();
            // One blocking fetch per mail. An error stops the remaining notifications and counts
            // as a failure of the folder job in run.
            Message message = mapi.message(account.name, folder, msguid, "html", true, false,
                    MAX_MESSAGE_LENGTH).toBlocking().first();
            // An explicit intent to the receiver, carrying the message, the account, the envelope,
            // its local row id and the folder.
            Intent intent = new Intent(getContext(), NotificationBroadcastReceiver.class)
                    .setAction(MyFirebaseMessagingService.NEW_MAIL)
                    .putExtra(NotificationBroadcastReceiver.MESSAGE, message)
                    .putExtra(NotificationBroadcastReceiver.ACCOUNT, account)
                    .putExtra(NotificationBroadcastReceiver.ENVELOPE, envelope)
                    .putExtra(EnvelopeListFragment.ENVELOPE_ROWID, eds.getRowIdByEnvelope(envelope))
                    .putExtra(NotificationBroadcastReceiver.PUSH_MAILBOX, folder);
            getContext().sendBroadcast(intent);
        }
    }

    private static Set<Long> toSet(long[] values) {
        Set<Long> set = new HashSet<>();
        for (long value : values) {
            set.add(value);
        }
        return set;
    }

    /** The values of a not in b, highest (newest) msguid first. */
    private static long[] minus(Set<Long> a, Set<Long> b) {
        List<Long> result = new ArrayList<>();
        for (Long value : a) {
            if (!b.contains(value)) {
                result.add(value);
            }
        }
        // For example, a = {3,7,5} and b = {5} gives [7,3].
        long[] array = ArrayUtils.toPrimitive(result.toArray(new Long[0]));
        Arrays.sort(array);
        ArrayUtils.reverse(array);
        return array;
    }

    private static String join(long[] values) {
        // An empty input gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (long value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
