/*
 * Receives Huawei Mobile Services push callbacks and forwards them to a MessagingServiceImpl built
 * in onCreate. New tokens are passed on tagged with the source "HMS". Only messages that carry a
 * non-empty data map reach the shared implementation.
 */
package lv.inbox.mailapp;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class MyHmsMessagingService extends HmsMessageService {

    private static final String TAG = "MyHmsMessagingService";
    public MessagingServiceImpl messagingService;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is available once the service has been created, and both
        // callbacks below expect this field to be set by then.
        messagingService = new MessagingServiceImpl(getApplicationContext());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN from HMS", token);
        messagingService.onNewToken(token, "HMS");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        StringBuilder msgResult = new StringBuilder();
        msgResult.append("From: ").append(remoteMessage.getFrom());
        // A message with an empty data map is only described in the local builder and is not
        // forwarded.
        if (remoteMessage.getDataOfMap().size() > 0) {
            msgResult.append("Message data payload: ").append(remoteMessage.getDataOfMap());
            messagingService.onMessage(getApplicationContext(), remoteMessage.getDataOfMap());
        }
        if (remoteMessage.getNotification() != null) {
            msgResult.append("Message Notification Body: ")
                    .append(remoteMessage.getNotification().getBody());
        }
    }

}
