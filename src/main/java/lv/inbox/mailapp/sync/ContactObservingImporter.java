/*
 * Passes the device's non-deleted raw contacts whose account type is null or differs from the
 * app's account type to ContactSyncSupportProviderClient.add, filed against a given app account.
 * Until ContactImporterInit reports itself initialized, each added contact is also marked done
 * right away; after that, contacts are only added. The initialize call after the loop sets that
 * state. It does not run when the query gives no cursor or an exception leaves the loop.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;

import lv.inbox.mailapp.dal.contact.thirdparty.ContactSyncSupportProviderClient;
import lv.inbox.mailapp.util.AppConf;

public class ContactObservingImporter {
    private static final String TAG = ContactObservingImporter.class.getSimpleName();
    private final Context context;

    public ContactObservingImporter(Context context) {
        this.context = context;
    }

    public void run(Account me) {

        ContactSyncSupportProviderClient client = new ContactSyncSupportProviderClient(context);
        ContactImporterInit importer = new ContactImporterInit(context, me);
        Cursor cursor = null;
        try {
            AppConf appConf = new AppConf(context);
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID,
                            ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactsContract.RawContacts.ACCOUNT_TYPE},
                    "(" + ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL OR " + ContactsContract.RawContacts.ACCOUNT_TYPE + " != ?) AND " + ContactsContract.RawContacts.DELETED + " != 1",
                    new String[]{appConf.getAccountType()},
                    null);
            if (cursor == null) return;
            while (cursor.moveToNext()) {

                // Checked per row: with automatic contact sync off for this account, the loop
                // walks the whole cursor without adding anything, yet initialize still runs
                // afterwards.
                if (!ContentResolver.getSyncAutomatically(me, ContactsContract.Contacts.CONTENT_URI.getAuthority())) {
                    continue;
                }
                long id = cursor.getLong(0);
                try {
                    client.add(id, me);
                    if (importer.isInitialized()) continue;
                    client.setDone(me, id);
                } catch (RemoteException exc) {
                    // A provider failure ends the whole run as an unchecked exception and skips
                    // initialize; the finally block still closes the cursor.
                    throw new RuntimeException(exc);
                }

            }
            importer.initialize();
        }  finally {
            if (cursor != null)
                cursor.close();
        }

    }

}
