// Stand-in for com.huawei.hms:push (not served): the base service of the app's HMS push
// receiver. Nothing delivers HMS pushes here; a run or test calls the callbacks itself.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class HmsMessageService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
