/*
 * Gives the sync framework the binder of one calendar sync adapter, shared by every binding in the
 * process.
 */
package lv.inbox.mailapp.sync.calendar.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import lv.inbox.mailapp.MailAppApplication;

/**
 * Binds the calendar sync adapter for com.android.calendar.
 */
public class CalendarSyncService extends Service {
    /** Marks the periodic syncs the settings add, as ContactsSyncAdapterService.CHANGE_SYNC. */
    public static String CHANGE_SYNC = "change_sync";

    private static final Object LOCK = new Object();
    private static CalendarSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
        // The lock stops two services created at the same moment from building two adapters; later
        // creations reuse the static one.
        synchronized (LOCK) {
            if (syncAdapter == null) syncAdapter = new CalendarSyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so the adapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
