/*
 * Runs on the sync framework's thread for each calendar sync of an account. After a permission
 * check it creates a CalDAV facade from the account and the provider client the framework passes,
 * then asks the facade to sync calendars. Dependencies are injected in the constructor, so they
 * are set before any sync can run.
 */
package lv.inbox.mailapp.sync.calendar.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import javax.inject.Inject;

import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.log.Logger;

/**
 * The calendar sync adapter: brings the server's calendars into the calendar provider.
 */
public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "CalendarSyncAdapter";

    @Inject public AppConf appConf;
    @Inject public AccountManager accountManager;
    @Inject public Logger logger;
    @Inject public CaldavFacadeInterface.Factory caldavFacadeFactory;
    @Inject public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject public SyncPermissions permissions;

    public CalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        MailAppApplication.getComponent(context).inject(this);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // Without the calendar permission the sync returns quietly and leaves syncResult
        // untouched, so no error is recorded.
        if (!permissions.checkPermissions(getContext(), permissions.SYNC_ID_CALENDAR)) return;
        try {
            caldavFacadeFactory.create(account, provider).syncCalendars(getContext());
        } catch (Exception e) {
            logger.e(TAG, "Calendar sync failed for " + account.name, e);
            // Counting an I/O exception marks the result as a soft error, which lets the sync
            // manager retry later with backoff.
            syncResult.stats.numIoExceptions++;
        }
    }
}
