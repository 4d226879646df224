/*
 * Runs contact maintenance jobs (import, local reset and remote reset) on an IntentService worker
 * thread, one Intent at a time. Dagger fills the injected factories in onCreate. onHandleIntent
 * then dispatches on the Intent action to importFrom, resetLocal or resetRemote. Each job builds a
 * SyncerWiring, which blocks for an auth token and creates a contact syncer and a REST service for
 * the account. Progress and errors go out as local broadcasts of plain status text.
 */
package lv.inbox.mailapp.activity.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.IOException;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.rest.HttpException;
import lv.inbox.mailapp.rest.retrofit.ContactApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.rest.UserAuthentication;
import lv.inbox.v2.sync.contacts.ContactSyncer;

public class ContactManageService extends IntentService {

    @Inject
    public ContactSyncer.Factory contactSyncerFactory;

    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;

    @Inject
    public AppConf appConf;

    @Inject
    public LocalAddressBook.Factory localAddressBookFactory;
    private static final String TAG = "lv.inbox.mailapp.activity.settings.ContactManageService";

    /**
     * Listeners register for BROADCAST_ACTION and read the status text from the
     * EXTENDED_DATA_STATUS extra.
     */
    public static final String BROADCAST_ACTION = "lv.inbox.mailapp.activity.settings.ContactManageService.BROADCAST";
    public static final String EXTENDED_DATA_STATUS = "lv.inbox.mailapp.activity.settings.ContactManageService.STATUS";

    public static final String KEY_ACCOUNT = "key_import_to";
    public static final String KEY_IMPORT_FROM = "key_import_from";
    public static final String ACTION_IMPORT = "action_import";
    public static final String ACTION_RESET_LOCAL = "action_clear_local";
    public static final String ACTION_RESET_REMOTE = "action_clear_remote";


    public ContactManageService() {
        super("ContactManageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection happens before any Intent is handled, so the factory and config fields are set
        // by the time SyncerWiring uses them.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * An action that matches none of the three constants falls through the switch, and nothing
     * happens.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        switch (action) {
            case ACTION_IMPORT: {
                final Account importTo = intent.getParcelableExtra(KEY_ACCOUNT);
                final Parcelable[] importFromParcelables = intent.getParcelableArrayExtra(KEY_IMPORT_FROM);
                // getParcelableArrayExtra returns a Parcelable[], which cannot be cast to
                // Account[] as a whole, so each element is cast and copied.
                Account[] importFromAccounts = new Account[importFromParcelables.length];
                for (int index = 0; index < importFromParcelables.length; index++) {
                    importFromAccounts[index] = (Account) importFromParcelables[index];
                }
                importFrom(importFromAccounts, importTo);
                break;
            }
            case ACTION_RESET_LOCAL: {
                final Account toReset = intent.getParcelableExtra(KEY_ACCOUNT);
                try {
                    resetLocal(toReset);
                } catch (Exception error){
                    // Reset-local failures are reported to listeners, while reset-remote failures
                    // below are only logged.
                    broadcastMessage("Error handling: " + error.getMessage());
                }
                break;
            }
            case ACTION_RESET_REMOTE: {
                final Account toReset = intent.getParcelableExtra(KEY_ACCOUNT);
                try {
                    resetRemote(toReset);
                } catch (Exception error){
                    Log.e(TAG, error.getMessage(), error);
                }
                break;
            }
        }
    }

    private void broadcastMessage(String message) {
        final Intent broadcastIntent = new Intent(BROADCAST_ACTION);
        broadcastIntent.putExtra(EXTENDED_DATA_STATUS, message);
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Both the syncer's local state and the local address book are cleared before the sync
     * request, so that sync starts from empty local data. A failure in building SyncerWiring (for
     * example, no token) throws before anything is cleared.
     */
    private void resetLocal(Account account) throws AuthenticatorException, OperationCanceledException, IOException {
        final SyncerWiring syncerWiring = new SyncerWiring(account);
        broadcastMessage("Removing local contacts");
        syncerWiring.syncer.resetLocal();
        localAddressBookFactory.createLocal(account).resetLocal();
        broadcastMessage("Local contacts has been reset");
        broadcastMessage("Requesting Sync");
        // Asks the Contacts provider authority to sync this account with default options.
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
        broadcastMessage("Done");
    }

    private void resetRemote(Account account) throws AuthenticatorException, OperationCanceledException, IOException, HttpException {
        broadcastMessage("Resetting remote for account: " + account.name);
        final SyncerWiring syncerWiring = new SyncerWiring(account);
        // The outcome reaches listeners only through these two handlers, as a success or an error
        // broadcast.
        syncerWiring.service.reset()
                .subscribe(
                        response -> broadcastMessage("Remote contacts has been reset"),
                        error -> broadcastMessage("Remote error: " + error.getMessage())
                )
                .unsubscribe();
    }

    /**
     * "Import finished" is sent whether or not the import threw, so listeners see it after an
     * error message too.
     */
    private void importFrom(Account[] importFromAccounts, Account importTo) {
        broadcastMessage("Starting import");
        try {
            final SyncerWiring syncerWiring = new SyncerWiring(importTo);
            syncerWiring.syncer
                    .importFrom(importFromAccounts, (c) -> broadcastMessage("Imported: " + c.getDisplayName()));
        } catch (Exception error) {
            broadcastMessage("Got error on import: " + error.getMessage());
            Log.e(TAG, error.getMessage(), error);
        }
        broadcastMessage("Import finished");
    }

    /**
     * Holds the two per-account objects that every job needs; both are built in the constructor.
     */
    public class SyncerWiring {
        private final ContactSyncer syncer;
        private final ContactApiService service;

        public SyncerWiring(Account account) throws AuthenticatorException, OperationCanceledException, IOException {
            // This call blocks until a token is available. That is acceptable on the IntentService
            // worker thread. false means no authentication-failure notification is shown.
            String authToken = AccountManager.get(getApplicationContext()).blockingGetAuthToken(account, appConf.getAccountType(), false);
            // The second factory argument is passed as null.
            syncer = contactSyncerFactory.create(new UserAuthentication(account, authToken), null);
            // Optional.of needs a non-null account, so the account has to be present in the intent.
            service = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(ContactApiService.class);
        }
    }
}
