/*
 * Serves a per-account set of contact ids, kept by UpdatedContactSetDataSource, over a content URI
 * keyed by account name. query lists the ids the data source reports as new, insert adds one id
 * and delete marks one id done. Each call builds an Account from the account_name query parameter
 * plus the configured account type before it reaches the data source. Data-source failures in
 * insert and delete are only logged, so callers see no error.
 */
package lv.inbox.mailapp.dal.contact.thirdparty;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.Nullable;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.sync.contacts.UpdatedContactSetDataSource;

import timber.log.Timber;

public class ContactSyncSupportContentProvider extends ContentProvider {
    private static final String TAG = "ContactSyncSupportContentProvider";
    private Timber.Tree log = Timber.tag(TAG);

    public static Uri uri(Context context, String accountName) {
        // The account name is encoded, so names with '+', '&' or '%' come back unchanged.
        return new Uri.Builder().scheme("content")
                .authority(context.getString(R.string.contentAuthorityContactSupport))
                .appendPath(CONTACTS_TABLE)
                .appendQueryParameter(KEY_ACCOUNT_NAME, accountName).build();
    }


    public static final String CONTACTS_TABLE = "contacts";

    private static final int CONTACTS = 1;

    // qparams
    public static final String KEY_ACCOUNT_NAME = "account_name";

    // insert/update keys
    public static final String KEY_ITEM_ID = "item_id";

    // named query keys
    public static final String RESULT = "result";


    /**
     * Both fields are set in onCreate, which Android runs before any query, insert or delete
     * reaches this provider.
     */
    private UpdatedContactSetDataSource dataSource;
    private AppConf appConf;

    @Override
    public boolean onCreate() {
        dataSource = new UpdatedContactSetDataSource(getContext());
        appConf = AppConf.get(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        log.d("Quering " + uri);
        Account account = new Account(uri.getQueryParameter(KEY_ACCOUNT_NAME), appConf.getAccountType());
        long[] result = dataSource.findNewByAccount(account);
        // The result has a single _id column with one row per id: ids {7, 12} give two rows, which
        // ContactSyncSupportProviderClient reads back from column 0.
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID});
        for (Long item : result) {
            cursor.addRow(new Long[]{item});
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/contacts";
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues uvs) {
        log.d("INSERTING INTO " + uri);
        Account account = new Account(uri.getQueryParameter(KEY_ACCOUNT_NAME), appConf.getAccountType());
        // The id arrives under KEY_ITEM_ID, as put by ContactSyncSupportProviderClient.add. No row
        // URI is built, so insert always returns null.
        long id = uvs.getAsLong(KEY_ITEM_ID).longValue();
        try {
            dataSource.add(id, account);
        } catch (Exception exX) {
            log.d("Failed to insert into mvstore", exX);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        log.d("DELETING FROM " + uri);
        Account account = new Account(uri.getQueryParameter(KEY_ACCOUNT_NAME), appConf.getAccountType());
        try {
            // The selection string is the contact id itself, not an SQL clause: "42" marks id 42
            // done. A non-numeric selection throws NumberFormatException, which the catch only
            // logs.
            dataSource.setDone(account, Long.parseLong(selection));
        } catch (Exception exX) {
            log.d("Failed to remove from mvstore", exX);
        }
        // One row is reported whether or not setDone succeeded.
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates change nothing, and zero rows are reported.
        return 0;
    }
}
