/*
 * Sets up Android O and later notification channels for new-mail alerts. There is a sounding
 * high-importance default channel, whose id is "default_" plus a random UUID, and a low-importance
 * channel with the fixed id "silent". A channel's sound cannot be changed once it is created, so
 * recreate deletes the old default channel and creates one under a fresh id. findDefaultChannel
 * then finds the current one by its "default" prefix. init is the entry point for app start, and
 * on earlier Android versions it does nothing.
 */
package lv.inbox.mailapp.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;

public class ChannelManager {

    /**
     * Non-final statics; the default value is only the id prefix, not a full channel id.
     */
    public static String DEFAULT_NOTIFICATION_CHANNEL = "default";
    public static String SILENT_NOTIFICATION_CHANNEL = "silent";

    public static void init(final Context context) throws SecurityException {
        // Channels exist only from Android O, so older systems skip all setup.
        if(!AndroidUtils.isPostO())
            return;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = findDefaultChannel(context);
        // A default channel is only created when none exists, so repeated init calls do not pile
        // up channels with new UUID ids.
        if(channelId == null) {
            NotificationChannel defaultNotificationChannel = createDefault(context, null);
            notificationManager.createNotificationChannel(defaultNotificationChannel);
        }

        // The silent id is fixed, so creating it again on each init updates the existing channel
        // instead of adding another.
        NotificationChannel silentNotificationChannel = createSilent(context);
        notificationManager.createNotificationChannel(silentNotificationChannel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String findDefaultChannel(final Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
        for(NotificationChannel channel : channelList) {
            // Returns the first match by prefix. If several default channels exist, the order of
            // getNotificationChannels decides which one is returned.
            if(channel.getId().startsWith(DEFAULT_NOTIFICATION_CHANNEL)) {
                return channel.getId();
            }
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void recreate(final Context context, final String oldChannelId, final String soundUri) throws SecurityException {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removing before creating leaves a single "default" channel for findDefaultChannel to
        // find afterwards.
        remove(context, oldChannelId);
        NotificationChannel defaultNotificationChannel = createDefault(context, soundUri);
        notificationManager.createNotificationChannel(defaultNotificationChannel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void remove(final Context context, final String oldChannelId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
        for(NotificationChannel channel : channelList) {
            // Prefix match: passing a full id deletes that channel, while passing "default" would
            // delete every default channel.
            if(channel.getId().startsWith(oldChannelId)) {
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        }
    }

    /**
     * Produces for example "default_" followed by the 36-character UUID, so each recreated channel
     * gets an id the system has not seen.
     */
    private static String createId(final String prefix) {
        return prefix + "_" + UUID.randomUUID().toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createDefault(final Context context, final String soundUri) throws SecurityException {
        NotificationChannel channel = new NotificationChannel(
                createId(DEFAULT_NOTIFICATION_CHANNEL),
                context.getString(R.string.push_notifications),
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        // The creation time in the description shows the user when the channel was last rebuilt.
        channel.setDescription("Updated " + Calendar.getInstance().getTime().toString());
        Prefs prefs = MailAppApplication.getComponent(context).prefs();
        Uri notificationSound;
        // The sound is chosen in this order: the explicit soundUri, then the saved preference
        // tone, then the system's default notification ringtone.
        if(soundUri != null) {
            notificationSound = Uri.parse(soundUri);
        } else if(prefs.getNotificationTone() != null) {
            notificationSound = prefs.getNotificationTone();
        } else {
            notificationSound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .build();
        channel.setSound(notificationSound, audioAttributes);
        return channel;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createSilent(final Context context) {
        // Low importance, so notifications posted here make no sound.
        NotificationChannel channel = new NotificationChannel(
                SILENT_NOTIFICATION_CHANNEL,
                context.getString(R.string.silence),
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(true);
        return channel;
    }

}
