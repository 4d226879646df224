/*
 * Runs a calendar reset on the IntentService worker thread, one intent at a time. It acquires a
 * calendar-provider client, has a facade drop the account's calendars, then requests a manual sync
 * that rebuilds them. Each step, and any failure, is sent as a text message in a local broadcast,
 * so a screen in the same process can show progress.
 */
package lv.inbox.mailapp.sync.calendar.syncadapter;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;

/**
 * Resets the account's calendars ("action_reset" with the Account under "account"): the local
 * copies are dropped and a calendar sync brings them back. Progress goes out as local broadcasts.
 */
public class CalendarManageService extends IntentService {
    /**
     * Receivers register for BROADCAST with LocalBroadcastManager and read the message text from
     * the STATUS extra.
     */
    public static final String BROADCAST = CalendarManageService.class.getName() + ".BROADCAST";
    public static final String STATUS = CalendarManageService.class.getName() + ".STATUS";
    public static final String ACTION_RESET = "action_reset";

    @Inject public CaldavFacadeInterface.Factory facadeFactory;

    public CalendarManageService() {
        super("CalendarManageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection has to happen here, before onHandleIntent runs, because onHandleIntent reads
        // facadeFactory.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_RESET.equals(intent.getAction())) return;
        Account account = intent.getParcelableExtra("account");
        status("Resetting calendars of " + account.name);
        ContentProviderClient client = getContentResolver().acquireContentProviderClient(CalendarContract.AUTHORITY);
        try {
            if (client == null) throw new IllegalStateException("No calendar provider");
            // The reset comes before requestSync, so the sync starts from an empty provider and
            // loads every calendar anew.
            facadeFactory.create(account, client).resetCalendars();
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, CalendarContract.AUTHORITY, extras);
            status("Calendars have been reset, sync requested");
        } catch (Exception e) {
            status("Error: " + e.getMessage());
        } finally {
            // The client is null only when acquisition failed, and that case was already reported
            // through the exception path.
            if (client != null) client.release();
        }
    }

    private void status(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST).putExtra(STATUS, message));
    }
}
