/*
 * Turns a new-mail broadcast into a status bar notification with reply and delete actions, filed
 * under a group summary on Android N and later. It reads the Message, Account and Envelope extras,
 * adds the row id to the pending list in Prefs and increments the badge counter. From the
 * rate-limit threshold and quiet time it decides whether to alert with sound and vibration or post
 * silently. On Android O and later that choice is made by picking the default or the silent
 * channel from ChannelManager. If posting throws SecurityException, both notifications are posted
 * again on the silent channel.
 */
package lv.inbox.mailapp.notification;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.NotificationRoutingActivity;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;

import org.jsoup.Jsoup;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationBroadcastReceiver.class.getName();

    public static final String MESSAGE = "MESSAGE";
    public static final String ACCOUNT = "ACCOUNT";
    public static final String ENVELOPE = "ENVELOPE";
    public static final String NEW_ROW_IDS = "NEW_ROW_IDS";

    public static final String GROUP_KEY_EMAILS = "group_key_emails";
    private static final String OUTLOOK = "(?s)<style>.Mso(.*?)<\\/style>";
    private static final String KEY_TEXT_REPLY = "key_text_reply";

    // custom mail extras
    public static final String PUSH_MAILBOX = "PUSH_MAILBOX";

    public static final String MESSAGE_UID = "MESSAGE_UID";

    /**
     * Fixed id of the group summary, so posting it again replaces the same summary.
     */
    public static final int bundleNotificationId = 100;
    /**
     * Matches any run of two or more whitespace characters.
     */
    private static final String MULTIPLES_SPACE = "\\s{2,}";

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        Bundle extras = receivedIntent.getExtras();
        if (extras == null) {
            Log.e(TAG, "Recieved NULL intent");
            return;
        }
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Resetting before the increment makes the count restart at 1 once the user has dismissed
        // every notification.
        clearCounter(context, mNotificationManager);
        NotificationCounter nc = new NotificationCounter(context);
        // counter is the value after the increment; 1 marks the first notification of a batch,
        // which is when the summary gets posted below.
        int counter = nc.incr();
        // get rowId from extras mapping
        long rowId = extras.getLong(EnvelopeListFragment.ENVELOPE_ROWID);
        Intent deleteIntent = new Intent(context, NotificationRemovalBroadcastReceiver.class);
        // The row id, cut to its low 32 bits, serves as both the notification id and the
        // PendingIntent request code, so each message gets its own notification and intents.
        int notifyId = (int) rowId;
        deleteIntent.putExtra(PushNotificationReplyActivity.KEY_NOTIFY_ID, notifyId);
        deleteIntent.setAction(NotificationRemovalBroadcastReceiver.CLEAR_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Prefs prefs = MailAppApplication.getComponent(context).prefs();

        // Pending row ids build up in Prefs, and the whole list goes into resultIntent, so tapping
        // a notification carries every new row, not just this one.
        prefs.putPendingRowId(rowId);
        // get intent user by service to spawn notification
        Message message = (Message) receivedIntent.getSerializableExtra(MESSAGE);
        Account account = receivedIntent.getParcelableExtra(ACCOUNT);
        Envelope envelope = (Envelope) receivedIntent.getSerializableExtra(ENVELOPE);
        Intent resultIntent = new Intent(context, NotificationRoutingActivity.class);
        resultIntent.putExtras(extras);
        resultIntent.putExtra(NEW_ROW_IDS, prefs.getPendingRowIds());

        Intent replyIntent = new Intent(context, PushNotificationReplyActivity.class);
        replyIntent.putExtra(PushNotificationReplyActivity.KEY_NOTIFY_ID, notifyId);
        replyIntent.putExtra(MESSAGE, message);
        replyIntent.putExtra(ACCOUNT, account);

        // Using notifyId as the request code keeps each message's reply PendingIntent separate,
        // since intents that differ only in extras would otherwise match.
        PendingIntent pendingReplyIntent = PendingIntent.getActivity(context, notifyId, replyIntent, AndroidUtils.getFlag());
        NotificationCompat.Action replyActionPost = new NotificationCompat.Action.Builder(R.drawable.reply,
                context.getString(R.string.reply), pendingReplyIntent).build();

        Intent cancelIntent = new Intent(context, ReplyMessageCancelIntent.class);
        cancelIntent.putExtra(PushNotificationReplyActivity.KEY_NOTIFY_ID, notifyId);
        cancelIntent.putExtra(ACCOUNT, account);
        cancelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so an
        // older notification with this id loses its delete action.
        PendingIntent pendingCancelIntent = PendingIntent.getService(context, notifyId, cancelIntent, AndroidUtils.getFlag() | PendingIntent.FLAG_CANCEL_CURRENT);
        // Jsoup strips the HTML to plain text; the next line collapses whitespace runs, so "Hi
        // there" becomes "Hi there".
        String text = Jsoup.parse(message.getMessageText()).text();
            /* avoiding double white space */
        String removedWhiteSpaceText = text.replaceAll(MULTIPLES_SPACE, " ");

        NotificationCompat.Builder newMessageNotification = new NotificationCompat.Builder(context);

        // The summary is only built on Android N and later, at minimum priority. Its content
        // intent uses bundleNotificationId as the request code, separate from the per-message
        // ones.
        if (AndroidUtils.isPostNougat()) {
            newMessageNotification.setGroup(GROUP_KEY_EMAILS)
                    .setGroupSummary(true)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentIntent(PendingIntent.getActivity(context, bundleNotificationId, resultIntent, AndroidUtils.getFlag()));
        }

        // Builder setters return the same object, so notificationBuilder and builder are one
        // instance. Later setSound and setChannelId calls on either affect the notification built
        // from builder.
        NotificationCompat.Builder notificationBuilder = builder.setContentTitle(envelope.getSubjectWithDefault(context.getString(R.string.no_subject)))
                .setTicker(envelope.getFromAddress())
                .setSmallIcon(R.drawable.notification_icon)
                .setContentInfo(context.getString(R.string.app_name))
                .setDeleteIntent(PendingIntent.getBroadcast(context, notifyId, deleteIntent, AndroidUtils.getFlag() | PendingIntent.FLAG_CANCEL_CURRENT))
                .setContentIntent(PendingIntent.getActivity(context, notifyId, resultIntent, AndroidUtils.getFlag()))
                .setAutoCancel(false)
                .setNumber(counter)
                .setGroupSummary(false)
                .setGroup(GROUP_KEY_EMAILS)
                .addAction(replyActionPost)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.delete), pendingCancelIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(
                                        Html.fromHtml(
                                                removedWhiteSpaceText.replaceAll(context.getString(R.string.reply_message),
                                                        "<br>" + context.getString(R.string.reply_message) + "<br>")
                                        )
                                )
                                .setSummaryText(account.name)
                )
                .setContentText(removedWhiteSpaceText);

        if (AndroidUtils.isPostLollipop()) {
            notificationBuilder.setColor(context.getResources().getColor(R.color.notify_color));
        }

        Uri tone = prefs.getNotificationTone();
        // Called once and the result reused, because passThreshold also records the current time;
        // a second call would compare against that new time.
        boolean passedThreshold = passThreshold(prefs);

        boolean passedSet = false;
        if (passedThreshold && !prefs.isQuietTime()) {
            // Before Android O the tone is set on the builder. passedSet records this so the
            // default sound is not added on top of it later.
            if (tone != null && !AndroidUtils.isPostO()) {
                notificationBuilder.setSound(tone);
                passedSet = true;
            }
        }

        if (AndroidUtils.isPostO()) {
            // The default channel id carries a random suffix, so it is looked up each time.
            // Throttling, quiet time or a missing default channel all route both notifications to
            // the silent channel.
            String channelId = ChannelManager.findDefaultChannel(context);
            if (passedThreshold && !prefs.isQuietTime() && channelId != null) {
                builder.setChannelId(channelId);
                if(AndroidUtils.isPostNougat()) {
                    newMessageNotification.setChannelId(channelId);
                }
            } else {
                builder.setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL);
                if(AndroidUtils.isPostNougat()) {
                    newMessageNotification.setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL);
                }
            }
        }

        Notification notification = builder.build();
        // add extra fields to the notification
        notification.extras.putString(PUSH_MAILBOX, extras.getString(PUSH_MAILBOX));
        notification.extras.putLong(MESSAGE_UID, envelope.getMsguid());
        // Assigning replaces every flag with FLAG_AUTO_CANCEL, which overrides the
        // setAutoCancel(false) above.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        if (passedThreshold && !prefs.isQuietTime()) {
            // These defaults take effect before Android O; from O on, the channel settings decide
            // sound and vibration.
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            // if no custom tone was set, use the default sound
            if (!passedSet) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        nc.updateBadge(notification, counter);
        try {
            // The summary is posted only with the first notification of a batch; later ones join
            // the existing group.
            if(counter == 1) {
                if (AndroidUtils.isPostNougat()) {
                    mNotificationManager.notify(bundleNotificationId, newMessageNotification.build());
                }
            }
            mNotificationManager.notify(notifyId, notification);
        } catch (SecurityException ex) {
            Log.e(TAG, ex.getMessage());
            if(counter == 1) {
                if (AndroidUtils.isPostNougat()) {
                    mNotificationManager.notify(bundleNotificationId, newMessageNotification
                            .setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL)
                            .build());
                }
            }
            mNotificationManager.notify(notifyId, builder
                    .setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL)
                    .build());
        }
    }

    private void clearCounter(Context context, NotificationManager notificationManager) {
        if(AndroidUtils.isPostM()) {
            // getActiveNotifications needs Android M; an empty result means the user has cleared
            // everything, so the badge count starts over.
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            if(notifications.length < 1) {
                // if no notifications - reset badge counter
                NotificationCounter nc = new NotificationCounter(context);
                nc.reset();
            }
        }
    }

    private boolean passThreshold(Prefs prefs) {
        long now = System.currentTimeMillis();
        long oldNow = prefs.getThreshold();
        // The current time is stored on every call, alert or not, so each incoming mail restarts
        // the quiet window. With a 5000 ms gap and a previous time of 10000, a mail at 14000 gives
        // 15000 < 14000, which is false, so it is silent. The stored time becomes 14000, so a mail
        // at 18000 is silent as well.
        prefs.storeThreshold(now);
        return (oldNow + prefs.getThresholdBetweenNotificationsMiliseconds()) < now;
    }
}
