/*
 * Calls the contact sync support provider from the client side, turning account-scoped requests
 * into content-provider calls on the URI built by ContactSyncSupportContentProvider.uri. Each
 * method acquires its own ContentProviderClient by authority and releases it in a finally block,
 * so no client is held between calls. findNewByAccount reads the provider's id rows back into a
 * long array, add inserts one id and setDone deletes one id.
 */
package lv.inbox.mailapp.dal.contact.thirdparty;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import lv.inbox.mailapp.R;

public class ContactSyncSupportProviderClient {

    private static final String TAG = "ContactSyncSupportProviderClient";

    private final Context context;
    private ContentResolver contentResolver;

    public ContactSyncSupportProviderClient(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    public long[] findNewByAccount(Account account) throws RemoteException {
        ContentProviderClient client = null;
        try {
            // When no provider answers for the authority, acquire returns null, and the caller
            // gets an empty array rather than an error.
            client = contentResolver.acquireContentProviderClient(context.getString(R.string.contentAuthorityContactSupport));
            if (client == null) {
                return new long[0];
            }
            // The provider's query ignores projection, selection and sort order, so empty values
            // are passed.
            Cursor cursor = client.query(ContactSyncSupportContentProvider.uri(context,
                    account.name), new String[0], "", new String[0], "");
            if (cursor == null) {
                return new long[0];
            }
            try {
                List<Long> ids = new ArrayList<>();
                // Column 0 is the provider's only column, _id. The list is then copied into a
                // primitive array, so rows 7 and 12 give {7, 12}.
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                }
                long[] result = new long[ids.size()];
                for (int index = 0; index < ids.size(); index++) {
                    result[index] = ids.get(index);
                }
                return result;
            } finally {
                // The cursor is closed in its own finally, before the outer finally releases the
                // client it came from.
                cursor.close();
            }
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }

    public void add(long contactId, Account account) throws RemoteException {
        ContentProviderClient client = null;
        try {
            client = contentResolver.acquireContentProviderClient(context.getString(R.string.contentAuthorityContactSupport));
            ContentValues values = new ContentValues();
            values.put(ContactSyncSupportContentProvider.KEY_ITEM_ID, contactId);
            client.insert(ContactSyncSupportContentProvider.uri(context, account.name), values);
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }

    public void setDone(Account account, long contactId) throws RemoteException {
        ContentProviderClient client = null;
        try {
            client = contentResolver.acquireContentProviderClient(context.getString(R.string.contentAuthorityContactSupport));
            ContentValues values = new ContentValues();
            values.put(ContactSyncSupportContentProvider.KEY_ITEM_ID, contactId);
            // The id is sent as the selection string because the provider's delete parses
            // selection with Long.parseLong.
            client.delete(ContactSyncSupportContentProvider.uri(context, account.name), Long.toString(contactId), new String[0]);
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }
}
