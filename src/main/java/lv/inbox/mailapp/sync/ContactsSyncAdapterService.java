/*
 * Hosts the contacts sync adapter that the Android sync framework binds to. Each sync needs the
 * new contact sync enabled in AppConf and an account still known to AccountManager. It clears seen
 * push notifications, then runs a ContactSyncer with a blocking auth token. Next it copies the
 * contacts that ContactSyncSupportProviderClient lists as new into the account's address book, and
 * finally runs ContactObservingImporter. Dependencies are injected into public fields in onCreate
 * before the adapter is created, and the adapter reads them at sync time. The current syncer is
 * kept in a field so that a cancel from the framework can reach it.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;


import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.message.MessageUtils;
import lv.inbox.mailapp.dal.contact.thirdparty.ContactSyncSupportProviderClient;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.rest.ServiceBuilder;
import lv.inbox.v2.rest.UserAuthentication;
import lv.inbox.v2.sync.contacts.ContactSyncer;

public class ContactsSyncAdapterService extends Service {

    private static final String TAG = ContactsSyncAdapterService.class.getName();
    private ContactsSyncAdapter syncAdapter;

    public static String CHANGE_SYNC = "change_sync";
    private static final String KEY_LAST_SYNC = "last_sync";
    @Inject
    public ContactSyncer.Factory contactSyncerFactory;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject
    public LocalAddressBook.Factory localAddressBookFactory;
    @Inject
    public ContactObservingImporter importer;

    @Inject
    public lv.inbox.mailapp.rest.retrofit.ServiceBuilder.Factory serviceFactory;

    @Inject
    public AppConf appConf;

    @Override
    public void onCreate() {
        // Injection has to come first, because onPerformSync reads appConf and the factories
        // straight from these fields.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
        syncAdapter = new ContactsSyncAdapter(getApplicationContext(), false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

        private ContactSyncer syncer;

        public ContactsSyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
        }

        @Override
        public void onSyncCanceled() {
            // Null until a sync has created a syncer.
            if (syncer != null) syncer.cancel();
            super.onSyncCanceled();
        }

        @Override
        public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {

            if (!appConf.isNewContactSyncEnabled()) return;
            // Both checks end the sync before any network call; accountExists stops syncs still
            // scheduled for an account that has been removed from AccountManager.
            if (!accountExists(account)) return;

            MessageUtils.clearSeenPush(
                    getContext(), account, serviceFactory, appConf,
                    (NotificationManager) getContext().getSystemService(NOTIFICATION_SERVICE));


            try {
                AccountManager accountManager = AccountManager.get(getContext());

                // With notifyAuthFailure false, a failed token fetch posts no notification. Any
                // exception here or in the syncer counts as an I/O error in syncResult, and the
                // import steps below still run.
                String authToken = accountManager.blockingGetAuthToken(account, appConf.getAccountType(), false);
                UserAuthentication userAuth = new UserAuthentication(account, authToken);
                syncer = contactSyncerFactory.create(userAuth, syncResult);
                // Returning here also skips the contact import and ContactObservingImporter for
                // this sync.
                if (syncer.inProgress()) {
                    return;
                }

                syncer.performSync();

            } catch (Exception e) {
                syncResult.stats.numIoExceptions++;
            }


            // isEligibleForContactImport rejects only a null account.
            if (isEligibleForContactImport(account)) {
                doContactImport(account, 0);
            }
            try {
                // Failures here are logged only; syncResult is left unchanged.
                importer.run(account);
            } catch (Exception io) {
                Log.e(TAG, "Failed to run contact import", io);
            }
        }

        /**
         * An account counts as existing when AccountManager has one of the same type with an equal
         * name.
         */
        private boolean accountExists(Account account) {
            AccountManager am = AccountManager.get(getContext());
            Account[] accounts = am.getAccountsByType(account.type);
            for (Account acc : accounts) {
                if (acc.name.equals(account.name)) return true;
            }
            return false;
        }


        /**
         * Each retry restarts from findNewByAccount. Worked case: a failure at time 0 sleeps 0 s
         * and retries with 1, and so on, until time 10 sleeps 10 s and time 11 is the last
         * attempt. That makes at most 12 attempts and 55 s of sleep in total on the sync thread.
         * An interrupt is logged and the retry still goes ahead.
         */
        private void doContactImport(Account account, int time) {
            try {
                ContactSyncSupportProviderClient client = new ContactSyncSupportProviderClient(getContext());
                long[] ids = client.findNewByAccount(account);
                for (long cid : ids) {
                    try {
                        addContactByIdToAccount(cid, account);
                    } catch (Exception exc) {
                        // A contact that cannot be copied is still marked done below.
                    }

                    // A setDone failure escapes to the outer catch, which restarts the pass with a
                    // fresh listing.
                    client.setDone(account, cid);
                }

            } catch (Exception cursorException) {
                if (time <= 10) {
                    try {
                        Thread.sleep(time * 1000);
                    } catch (InterruptedException interrupted) {
                        Log.e(TAG, "Interrupted while sleep before retry: " + time, cursorException);
                    }
                    doContactImport(account, time + 1);
                } else
                    Log.e(TAG, "Failed after try: " + time + ", whle importing contacts for: " + account, cursorException);

            }


        }

        /**
         * Looks up the raw contact's account name and type by raw contact id.
         */
        private Account getContactOwner(long contactId) {
            ContentResolver resolver = getContext().getContentResolver();
            Cursor cursor = resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactsContract.RawContacts.ACCOUNT_TYPE},
                    ContactsContract.RawContacts._ID + " = ?",
                    new String[]{Long.toString(contactId)},
                    null
            );
            // Returns null when the provider gives no cursor, and for a local contact, which has
            // no account.
            if (cursor == null) return null;
            cursor.moveToFirst();
            try {
                // The account type decides: a null type gives null even when a name is set.
                return cursor.getString(1) == null ? null : new Account(cursor.getString(0), cursor.getString(1));
            } finally {
                cursor.close();
            }
        }

        private void addContactByIdToAccount(long cid, Account acc) throws Exception {
            LocalAddressBook sourceBook = localAddressBookFactory.createForExport(acc);
            LocalAddressBook targetBook = localAddressBookFactory.createForImport(acc);
            Account owner = getContactOwner(cid);
            // A contact already owned by an account of the target's type is not copied.
            if (owner != null && owner.type.equals(acc.type)) // local for source
            {
                return;
            }

            // Only visible, importable contacts are copied; the remote name is cleared before
            // addIfNotExists, and each contact is committed on its own.
            Contact contact = sourceBook.findById(cid, true);
            if (contact.isVisible() && contact.isImportable()) {
                contact.setRemoteName(null);
                targetBook.addIfNotExists(contact);
                targetBook.commit();
            }
        }

        private boolean isEligibleForContactImport(Account account) {
            if (account == null) return false;
            return true;
        }
    }

}
