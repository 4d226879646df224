/*
 * A short-lived activity started from a notification's reply action, with no screen of its own. It
 * marks the message read and clears the notification and its stored new-row id. It then opens
 * ComposeActivity in reply mode for the same account and finishes. The notification id is also
 * used as the message id for markAsRead.
 */
package lv.inbox.mailapp.notification;

import android.accounts.Account;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.message.MessageUtils;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public class PushNotificationReplyActivity extends Activity {

    private static final String TAG = PushNotificationReplyActivity.class.getName();
    public static final String KEY_NOTIFY_ID = "key_notify_id";
    public static final String KEY_TEXT_REPLY = "key_text_reply";
    private Account account;
    @Inject
    public AppConf appConf;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before markAsReadMessage, because that call reads appConf.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
        Bundle args = getIntent().getExtras();
        // getInt returns 0 when the key is absent.
        int notificationId = args.getInt(KEY_NOTIFY_ID);
        // The account field must be set before markAsReadMessage runs, because markAsRead reads
        // it.
        account = (Account) args.get(NotificationBroadcastReceiver.ACCOUNT);

        markAsReadMessage(notificationId);
        cancelNotification(notificationId);

        Intent intent = new Intent(PushNotificationReplyActivity.this, ComposeActivity.class);
        intent.putExtra(ComposeFragment.MESSAGE, (Message) args.get(NotificationBroadcastReceiver.MESSAGE));
        intent.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_REPLY);
        intent.putExtra(Prefs.ACTIVE_USER, account.name);
        // These extras are added after the explicit ones, so any incoming extra with the same key
        // overwrites the message, action or active-user value set above.
        intent.putExtras(args);
        // NEW_TASK lets the compose screen open as its own task from this notification-launched
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);

        finish();
    }

    private void markAsReadMessage(int notificationId) {
        // The int id is widened to long and passed as the only element of the message-id array.
        MessageUtils.markAsRead(new long[]{notificationId}, this, account, appConf);
    }

    private void cancelNotification(int notificationId) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
        MessageUtils.deleteNewRowId(getApplicationContext(), notificationId);
    }
}
