/*
 * Builds extras Bundles describing what to sync and passes them, with an account and content
 * authority, to MailSyncAdapter.requestSync. A request carries a folder name under FOLDER_KEY and
 * usually a bitmask of MailSyncAdapter SYNC_ flags under SYNC_KEY. Overloads that take a
 * PublishSubject first emit true on it, so observers can show loading before the sync is queued.
 * The account-wide methods look accounts up by type through AccountManager and send requests
 * marked from_push that carry a folder but no SYNC_KEY.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import rx.subjects.PublishSubject;

public class MailSyncRequester {

    private static final String TAG = MailSyncRequester.class.getCanonicalName();

    public void requestLoadMore(final Account account, String folderName, Context context, PublishSubject<Boolean> loadingObservable, String authority) {
        loadingObservable.onNext(true);
        Bundle extras = new Bundle();
        extras.putString("FOLDER_KEY", folderName);
        // A single-flag request: the adapter gets only the load-more bit for this folder.
        extras.putInt("SYNC_KEY", MailSyncAdapter.SYNC_LOAD_MORE);
        MailSyncAdapter.requestSync(account, authority, extras, context);
    }

    public void requestSyncToServer(final Account account, String authority, String folderName, Context context) {
        Bundle extras = new Bundle();
        extras.putString("FOLDER_KEY", folderName);
        // Flags are ORed into one int, so the adapter can test each bit separately; this asks for
        // counters, the operation log and the folder together.
        extras.putInt("SYNC_KEY", MailSyncAdapter.SYNC_COUNTERS | MailSyncAdapter.SYNC_OPLOG | MailSyncAdapter.SYNC_FOLDER);
        MailSyncAdapter.requestSync(account, authority, extras, context);
    }

    public void requestSearchOnServer(final Account account, String folderName, String query, Context context, String authority) {
        // A null query sends nothing at all, not even a request with an empty search.
        if (query != null) {
            Bundle extras = new Bundle();
            extras.putString("FOLDER_KEY", folderName);
            extras.putString("QUERY_KEY", query);
            extras.putInt("SYNC_KEY", MailSyncAdapter.SYNC_SEARCH);
            MailSyncAdapter.requestSync(account, authority, extras, context);
        }
    }

    public void requestSearchOnServer(String query, PublishSubject<Boolean> loadingSubject, Account account, String folderName, Context context, String authority) {
        loadingSubject.onNext(true);
        requestSearchOnServer(account, folderName, query, context, authority);
    }

    /**
     * Defaults withoutDeletion to false.
     */
    public void requestFolderListSync(Account account, Context context, String authority) {
        requestFolderListSync(account, authority, false, context);
    }

    public void requestFolderListSync(Account account, String authority, boolean withoutDeletion,
                                      Context context) {
        Bundle extras = new Bundle();
        // The withoutDeletion argument is stored under the FORCE_SYNC_FOLDER_LIST key.
        extras.putBoolean("FORCE_SYNC_FOLDER_LIST", withoutDeletion);
        extras.putInt("SYNC_KEY", MailSyncAdapter.SYNC_FOLDER_LIST);
        MailSyncAdapter.requestSync(account, authority, extras, context);
    }

    public void requestFolderListSync(Account account, Context context, PublishSubject<Boolean> loading, String authority) {
        loading.onNext(true);
        requestFolderListSync(account, authority, false, context);
    }

    public void requestFolderSync(Account account, String authority, String folderName, boolean withoutDeletion,
                                  Context context) {
        Bundle extras = new Bundle();
        extras.putBoolean("FORCE_SYNC_FOLDER_LIST", withoutDeletion);
        extras.putString("FOLDER_KEY", folderName);
        // Same as a server sync, but without the operation-log bit.
        extras.putInt("SYNC_KEY", MailSyncAdapter.SYNC_COUNTERS | MailSyncAdapter.SYNC_FOLDER);
        MailSyncAdapter.requestSync(account, authority, extras, context);
    }

    public void requestFolderSync(Account account, String folderName, Context context, PublishSubject<Boolean> loadingObservable, String authority) {
        loadingObservable.onNext(true);
        requestFolderSync(account, authority, folderName, false, context);
    }

    public void requestSyncAllAccounts(String authority, String accountType, Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        for (Account account : accounts) {
            // Every account of the type is synced on INBOX, whatever folder was last in use.
            requestSyncAccount(account, "INBOX", authority, context);
        }
    }
    public void requestSyncAccount(String email, String folderName, Context context,
                                   String authority, String accountType) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        for (Account account : accounts) {
            // Only the stored account name is trimmed before the case-insensitive match, so an
            // email with spaces around it matches nothing. Spam requests are dropped. A null
            // folderName throws here only once an account name has matched.
            if (account.name.trim().equalsIgnoreCase(email) &&
                    !folderName.equalsIgnoreCase("INBOX/spam")) {
                requestSyncAccount(account, folderName, authority, context);
            }
        }
    }

    /**
     * Carries no SYNC_KEY, so the adapter receives only the push marker and the folder.
     */
    private void requestSyncAccount(Account account, String folderName, String authority, Context context) {
        Bundle extras = new Bundle();
        extras.putBoolean("from_push", true);
        extras.putString("FOLDER_KEY", folderName);
        MailSyncAdapter.requestSync(account, authority, extras, context);
    }
}
