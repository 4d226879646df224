/*
 * Static helpers that act on messages from notifications and from the viewer, plus housekeeping of
 * the notification shade. Message actions read envelope keys for local row ids, chain local
 * database changes with operation log entries and finish by requesting a sync to the server.
 * Notification cleanup runs a qsync call for each active notification's folder, and cancels every
 * notification whose message uid now carries the SEEN flag. It also drops that id from the pending
 * row ids kept in prefs, and clears the whole group once a single notification is left.
 * Notification ids double as pending row ids in deleteNewRowId.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.notification.NotificationCounter;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.rest.model.FolderDelta;
import lv.inbox.mailapp.rest.model.FolderState;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;

import org.apache.commons.lang3.ArrayUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MessageUtils {

    private static final String TAG = MessageUtils.class.getName();
    /**
     * Flag name looked for in the flag lists of a FolderDelta's flag changes.
     */
    public static final String SEEN_MESSAGE = "SEEN";

    /**
     * Only injects into this instance; every helper here is static and can be used without
     * constructing one.
     */
    public MessageUtils(Context context) {
        MailAppApplication.getComponent(context).inject(this);
    }


    /**
     * Keys are fetched before anything is deleted, because deleteByRowids removes the rows they
     * are read from. concat queues the server-side delete in the operation log first and then
     * deletes the local rows. Each emission of either inner observable triggers a sync request for
     * "INBOX/trash", so one call may lead to several requests.
     */
    public static void moveToTrash(Context context, AppConf appConf, long[] rowIds, Account account, RXEnvelopeDataSource datasource) {
        RXOpLogDataSource opLogDataSource =
                new RXOpLogDataSource(new OpLogDataSource(context, account, appConf));

        datasource.getEnvelopeKeysByRowIds(rowIds)
                .flatMap(keys -> Observable.concat(
                        opLogDataSource.deleteMessage(keys),
                        datasource.deleteByRowids(rowIds)
                ))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .forEach(
                        o -> MessageActivity.requestSyncToServer(account, "INBOX/trash",
                                appConf.getContentAuthority(), context),
                        e -> Log.e(TAG, "Failed to delete envelopes by rowids", e)
                );
    }


    /**
     * Cancels everything only when exactly one notification is still active; with none, or with
     * two or more, nothing changes. The isPostM check comes first because getActiveNotifications
     * exists only from API 23.
     */
    public static void deleteSummaryNotification(NotificationManager notificationManager) {
        if (AndroidUtils.isPostM() && notificationManager.getActiveNotifications().length == 1) {
            notificationManager.cancelAll();
        }
    }

    /**
     * concat keeps this order: UNSEEN is removed locally, SEEN is added locally, then SEEN is
     * queued for the server. map turns every inner emission into the key list, so the subscriber
     * can run, and request syncs, more than once.
     */
    public static void markAsRead(final long[] rowIds, Context context, Account account, AppConf appConf){
        CompositeSubscription subscriptions = new CompositeSubscription();
        // New data sources are built on each call for the account's name.
        RXEnvelopeDataSource edsDataSource =
                new RXEnvelopeDataSource(new EnvelopeDataSource(context, account.name));

        RXOpLogDataSource opLogDataSource =
                new RXOpLogDataSource(new OpLogDataSource(context, account, appConf));

        // Update the local flags, queue the flag change for the server, then request a sync per key
        subscriptions.add(
                edsDataSource.getEnvelopeKeysByRowIds(rowIds)
                        .flatMap(envelopeKeys -> Observable.concat(
                                edsDataSource.removeFlag(rowIds, Envelope.BIT_FLAG_UNSEEN),
                                edsDataSource.addFlag(rowIds, Envelope.BIT_FLAG_SEEN),
                                opLogDataSource.flagMessage(envelopeKeys, Envelope.BIT_FLAG_SEEN, true)
                        )
                                .map(o -> envelopeKeys))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                envelopeKeys -> {
                                    // envelopeKeys is the full key list carried through the map,
                                    // so every key gets its own sync request on each emission.
                                    for (EnvelopeKey envelopeKey : envelopeKeys) {
                                        MessageActivity.requestSyncToServer(envelopeKey, account, appConf, context);
                                    }
                                },
                                e -> Log.e(TAG, "markUnImportant: Failed to mark messages", e)
                        )
        );
    }

    /**
     * @return true when no active notification has the given id
     * (also before Android M or when there are no active notifications), false otherwise
     */
    public static Boolean isDeletedNotification(NotificationManager notificationManager, int notifyId) {
        boolean status;
        if (AndroidUtils.isPostM() && notificationManager.getActiveNotifications().length > 0) {
            // Example: with active ids 5 and 7, notifyId 7 gives false and notifyId 9 gives true.
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            status = Arrays.stream(activeNotifications).noneMatch(notification -> notification.getId() == notifyId);
        } else {
            status = true;
        }

        return status;
    }

    /**
     * Rewrites the pending row ids stored in prefs without the given id. Every copy equal to id is
     * removed, then the stored list is cleared and the rest is written back one value at a time;
     * for stored ids 12, 40, 12 and id 12, only 40 remains. An id of -1 or an empty stored list
     * clears all pending ids instead.
     */
    public static void deleteNewRowId(Context context, int id) {
        List<Long> tempList = new LinkedList<>(Arrays.asList(ArrayUtils.toObject(MailAppApplication.getComponent(context).prefs().getPendingRowIds())));

        if(id != -1 && !tempList.isEmpty()){
            for(Iterator<Long> iterator = tempList.iterator(); iterator.hasNext();) {
                Long rowId = iterator.next();
                // rowId is unboxed to a long here, so the values are compared rather than object
                // identity.
                if(rowId == id)
                    iterator.remove();
            }
            MailAppApplication.getComponent(context).prefs().deletePendingRowids();
            for(Long rowId : tempList){
                MailAppApplication.getComponent(context).prefs().putPendingRowId(rowId);
            }
        }else{
            MailAppApplication.getComponent(context).prefs().deletePendingRowids();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static boolean messageIsSeen(FolderDelta folderDelta, long messageUid) {
        // True when any flag change for messageUid lists SEEN. A change for uid 42 with flag SEEN
        // matches messageUid 42, while the same change does not match 43.
        return Arrays.stream(folderDelta.getFlagChanges()).anyMatch(change -> Arrays.asList(change.flags).contains(SEEN_MESSAGE) && change.msguid == messageUid);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void clearSeenPush(FolderDelta folderDelta, NotificationManager notificationManager, Context context){
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        // A notification without the MESSAGE_UID extra reads as 0 from getLong, so it is cancelled
        // only if the delta marks uid 0 as seen.
        Arrays.stream(activeNotifications).filter(notification -> messageIsSeen(folderDelta, notification.getNotification().extras.getLong(NotificationBroadcastReceiver.MESSAGE_UID))).forEach(
                notification -> cancelNotificationOnStatusBar(notificationManager, notification.getId(), context)
        );
    }

    /**
     * Cancels the notification and drops the same id from the pending row ids, keeping prefs in
     * step with the shade.
     */
    public  static void cancelNotificationOnStatusBar(NotificationManager notificationManager, int notifyId, Context context){
        notificationManager.cancel(notifyId);
        MessageUtils.deleteNewRowId(context, notifyId);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void clearGroupPushIfAllPushCancel(NotificationManager notificationManager, Context context){
        if(notificationManager.getActiveNotifications().length == 1){
            notificationManager.cancelAll();
            new NotificationCounter(context).reset();
        }
    }

    /** Request sync to Server */

    private static void syncForState(final String folder,
                              final Context context,
                              final Account account,
                              final String contentAuthority) {
        // Asks MailSyncAdapter for a reset sync of one folder, with SYNC_RESET under SYNC_KEY and
        // the folder under FOLDER_KEY.
        Bundle syncExtras = new Bundle();
        syncExtras.putInt("SYNC_KEY", MailSyncAdapter.SYNC_RESET);
        syncExtras.putString("FOLDER_KEY", folder);

        /** Request sync to Server */
        MailSyncAdapter.requestSync(account, contentAuthority, syncExtras, context);
    }

    public static Observable<FolderDelta> getDeltaFolder(final Context context,
                                                         Account account,
                                                         final String folder,
                                                         ServiceBuilder.Factory svcBuilderFactory,
                                                         AppConf appConf) {

        /** Get current folder state */
        EnvelopeDataSource eds = new EnvelopeDataSource(context, account.name);
        // A folder with no local rows or no stored state gets a reset sync requested before the
        // query.
        if (eds.isEmpty(folder) || eds.getState(folder) == null) {
            syncForState(folder, context, account, appConf.getContentAuthority());
        }

        // The state is read again after that request; if it is still null, -1L is sent for both
        // highestmodseq and uidvalidity.
        FolderState state = eds.getState(folder);
        MailApiService svc = svcBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
                .build(MailApiService.class);

        /** Fetch folder changes since the stored state */
        return svc.qsync(account.name,
                folder,
                state != null ? state.highestmodseq : -1L,
                state != null ? state.uidvalidity : -1L)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static void clearSeenPush(Context context, Account account, ServiceBuilder.Factory svcBuilderFactory, AppConf appConf, NotificationManager notificationManager) {
        // Does nothing before Android N.
        if (AndroidUtils.isPostNougat()) {

            // The bundle notification (bundleNotificationId) is skipped. Each remaining notification triggers its own qsync.
            List<StatusBarNotification> statusBarNotifications = Arrays.stream(notificationManager.getActiveNotifications()).filter(notification -> notification.getId()!= NotificationBroadcastReceiver.bundleNotificationId).collect(Collectors.toList());
            for (StatusBarNotification statusBarNotification : statusBarNotifications) {

                // A notification without a PUSH_MAILBOX extra is checked against INBOX.
                Observable<FolderDelta> folderDeltaObservable =
                        getDeltaFolder(context, account,
                                Optional.ofNullable(statusBarNotification.getNotification().extras.getString(NotificationBroadcastReceiver.PUSH_MAILBOX)).orElse("INBOX"),
                                svcBuilderFactory, appConf);

                // Each delta is applied to all active notifications, not only the one that
                // triggered this call; errors are only logged.
                folderDeltaObservable.subscribe(folderDelta -> {
                    MessageUtils.clearSeenPush(folderDelta, notificationManager, context);
                    MessageUtils.clearGroupPushIfAllPushCancel(notificationManager, context);
                }, e -> Log.e(TAG, "Error while calling _qsync", e) );

            }
        }
    }
}
