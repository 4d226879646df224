/*
 * Binding returns a binder whose getService hands back this service, so a bound activity can call
 * registerActivity and unRegisterActivity directly. Both methods are synchronized so that
 * concurrent calls keep the count consistent.
 */
package lv.inbox.mailapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by every AppStateFragmentActivity while it is resumed; counts the app's activities in the
 * foreground.
 */
public class ApplicationStateService extends Service {
    private final IBinder binder = new LocalBinder();
    private int activeActivities = 0;

    public class LocalBinder extends Binder {
        public ApplicationStateService getService() {
            return ApplicationStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public synchronized void registerActivity() {
        activeActivities++;
    }

    public synchronized void unRegisterActivity() {
        // The count never goes below zero, because an extra unregister is ignored.
        if (activeActivities > 0) {
            activeActivities--;
        }
    }
}
