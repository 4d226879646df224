/*
 * Handles cancelling a reply notification. It removes the notification, moves the message whose
 * row id equals the notification id to the trash, clears a lone remaining notification and drops
 * the id from the pending row ids. onStartCommand stores each start id in a static field and
 * sleeps 400 ms on the first start before the intent is queued. onHandleIntent acts only when the
 * last recorded start id is 1 and this instance has not acted yet, so one instance handles at most
 * one intent.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.notification.PushNotificationReplyActivity;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;

public class ReplyMessageCancelIntent extends IntentService {
    /**
     * Static, so it holds the most recent start id across instances; once a later start overwrites
     * it, no intent passes the check in onHandleIntent until a start id of 1 is recorded again.
     */
    private static int lastStartId;

    private static final String TAG = ReplyMessageCancelIntent.class.getName();

    /**
     * Set on the first handled intent and never cleared.
     */
    private boolean serviceIsActive;

    @Inject public AppConf appConf;
    @Inject public RXEnvelopeDataSource.Factory rxenvelopeDatasource;

    public ReplyMessageCancelIntent() {
        super("ReplyMessageCancelIntent");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            lastStartId = startId;
            if(startId == 1){
                // The pause applies only to start id 1, the first start of a newly created
                // service.
                Thread.sleep(400);
            }
        } catch (InterruptedException e) {
            // Interrupted sleep is ignored
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if(lastStartId == 1 && !serviceIsActive) {

            serviceIsActive = true;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            int notifyId = intent.getIntExtra(PushNotificationReplyActivity.KEY_NOTIFY_ID, -1);

            if (AndroidUtils.isPostNougat()) {
                // On Android N and later nothing is trashed when the notification is no longer
                // active, and also when no notification is active at all.
                Boolean status = MessageUtils.isDeletedNotification(notificationManager, notifyId);
                if(status) return;
            }

            notificationManager.cancel(notifyId);

            Account account = intent.getParcelableExtra(NotificationBroadcastReceiver.ACCOUNT);
            // The notification id is passed on as the row id of the envelope to trash.
            moveToTrash(notifyId, account);
            MessageUtils.deleteSummaryNotification(notificationManager);
            MessageUtils.deleteNewRowId(getApplicationContext(), notifyId);
        }
    }

    /**
     * Wraps the id in a one-element row id array and uses a data source created for the account's
     * name.
     */
    private void moveToTrash(int notifyId, Account account) {
        MessageUtils.moveToTrash(this,
                appConf,
                new long[]{notifyId},
                account,
                rxenvelopeDatasource.create(account.name));
    }
}
