/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to a MessagingServiceImpl created
 * in onCreate. New tokens are passed on, tagged "GOOGLE", only when Google Play services is
 * available, and data payloads with at least one entry go to onMessage. Notification content is
 * only logged, and only in debug builds.
 */
package lv.inbox.mailapp;

import android.accounts.AccountManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import javax.inject.Inject;

import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "MyFirebaseMessagingService";
	public static final String FROM_PUSH = "from_push";
	public static final String NEW_MAIL = "notification.NEW_MAIL";
	public MessagingServiceImpl messagingService;

    @Inject public PushApiService.Factory pushServiceFactory;
    @Inject public AppConf appConf;
    @Inject public Prefs prefs;
    @Inject public AccountManager am;

    @Override
	public void onCreate() {
		super.onCreate();
        // Android calls onCreate before delivering callbacks, so messagingService is set by the
        // time onNewToken or onMessageReceived runs.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
		messagingService = new MessagingServiceImpl(getApplicationContext());
	}

	@Override
    public void onNewToken(final String token) {
        //If service is not available, doesn't make sense to handle this.
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
         // Any result other than SUCCESS returns before super.onNewToken and before registration,
         // so the token is not registered.
         if(availability.
                isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS){
            return;
        }
		super.onNewToken(token);

        if(BuildConfig.DEBUG) {
			Log.e("NEW_TOKEN from FMS",token);
			Log.d(TAG, "Refreshed token: " + token);
		}

		messagingService.onNewToken(token, "GOOGLE");
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		if(BuildConfig.DEBUG) {
			Log.d(TAG, "From: " + remoteMessage.getFrom());
		}
		// Only non-empty data reaches onMessage, so its empty-payload branch, which syncs all
		// accounts, is not reached from this caller.
		if (remoteMessage.getData().size() > 0) {
			if(BuildConfig.DEBUG) {
				Log.d(TAG, "Message data payload: " + remoteMessage.getData());
			}

			messagingService.onMessage(getApplicationContext(),remoteMessage.getData());
		}

		if (remoteMessage.getNotification() != null) {
			if(BuildConfig.DEBUG) {
				Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
			}
		}
	}
}
