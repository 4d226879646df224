/*
 * Handles the broadcast sent when a message notification is dismissed. It reads the notification
 * id from the intent, removes that notification from the status bar, and then deletes the matching
 * stored new-row id through MessageUtils, using the same id for both steps.
 */
package lv.inbox.mailapp.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lv.inbox.mailapp.activity.message.MessageUtils;

public class NotificationRemovalBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationRemovalBroadcastReceiver.class.getName();
    public static final String CLEAR_NOTIFICATION = "notification.CLEAR_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the extra the id is -1, and that -1 is still passed to cancel and deleteNewRowId.
        int notificationId = intent.getIntExtra(PushNotificationReplyActivity.KEY_NOTIFY_ID, -1);
        mNotificationManager.cancel(notificationId);
        // The id given to NotificationManager.cancel is also passed here, so both clear-ups always
        // refer to the same notification.
        MessageUtils.deleteNewRowId(context, notificationId);
    }
}
