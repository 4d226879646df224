// Stand-in for com.google.firebase:firebase-messaging (not served): the base service of the
// app's FCM receiver. Nothing delivers FCM here; a run or test calls the callbacks itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
