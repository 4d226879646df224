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

/**
 * Each call acquires its own provider client for the contact-support authority and releases it in
 * finally, so no client outlives a call.
 */
public class ContactSyncSupportProviderClient {

    private static final String TAG = "ContactSyncSupportProviderClient";

    private final Context context;
    private ContentResolver contentResolver;

    public ContactSyncSupportProviderClient(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Returns an empty array when no provider is reachable or it returns no cursor.
     */
    public long[] findNewByAccount(Account account) throws RemoteException {
        ContentProviderClient client = null;
        try {
            client = contentResolver.acquireContentProviderClient(context.getString(R.string.contentAuthorityContactSupport));
            if (client == null) {
                new StringBuilder().append("findNewByAccount: contentResolver returned null client by ")
                        .append(context.getString(R.string.contentAuthorityContactSupport));
                return new long[0];
            }
            // The provider reads only the account_name parameter, so the empty projection,
            // selection and sort order are ignored.
            Cursor cursor = client.query(ContactSyncSupportContentProvider.uri(context,
                    account.name), new String[0], "", new String[0], "");
            if (cursor == null) {
                return new long[0];
            }
            try {
                List<Long> metaList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Column 0 is the provider's only column, _ID.
                    metaList.add(cursor.getLong(0));
                }
                // Copies into a primitive array. Zero rows give a zero-length array, not null.
                long[] result = new long[metaList.size()];
                for (int index = 0; index < metaList.size(); index++) {
                    result[index] = metaList.get(index);
                }
                return result;
            } finally {
                cursor.close();
            }
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }

    public void add(long contactTimeStamp, Account account) throws RemoteException {
        ContentProviderClient client = null;
        try {
            client = contentResolver.acquireContentProviderClient(context.getString(R.string.contentAuthorityContactSupport));
            ContentValues values = new ContentValues();
            values.put(ContactSyncSupportContentProvider.KEY_ITEM_ID, contactTimeStamp);
            // The provider logs and swallows store failures, so only transport errors reach the
            // caller as RemoteException.
            client.insert(ContactSyncSupportContentProvider.uri(context, account.name), values);
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }

    public void setDone(Account account, long contactTimeStamp) throws RemoteException {
        ContentProviderClient client = null;
        try {
            client = contentResolver.acquireContentProviderClient(context.getString(R.string.contentAuthorityContactSupport));
            ContentValues values = new ContentValues();
            values.put(ContactSyncSupportContentProvider.KEY_ITEM_ID, contactTimeStamp);
            // The id travels as the selection string, which the provider parses back with
            // Long.parseLong.
            client.delete(ContactSyncSupportContentProvider.uri(context, account.name), Long.toString(contactTimeStamp), new String[0]);
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }
}
