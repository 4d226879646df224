/*
 * Reads contacts for one Android account from the email rows of the system contacts provider.
 * Searches return a cursor over PROJECTION, which cursorToContact turns into Contact objects.
 * getContactFromIntent resolves a picked contact to its first email address. clear removes every
 * raw contact of the account, while the write and expiry methods leave the provider unchanged.
 */
package lv.inbox.mailapp.dal.contact;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lv.inbox.mailapp.rest.model.Contact;

public class ContactProviderDataSource implements ContactDataSource {

    /**
     * Column positions in PROJECTION: index 4 is data1, the email, and NAME_INDEX 2 is
     * display_name; reordering the array breaks both.
     */
    public static final int EMAIL_INDEX = 4;
    private static final String TAG = ContactProviderDataSource.class.getName();
    private static final String[] PROJECTION =
            new String[]{
                    "_id",
                    "contact_id",
                    "display_name",
                    "starred",
                    "data1", //Email
                    "data_sync1" //Remote id
            };
    public static final int NAME_INDEX = 2;
    private Context context;
    private Account account;

    public ContactProviderDataSource(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    @Override
    public String[] getAutocompleteUiBindings() {
        return new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA1};
    }

    @Override
    public Cursor findByNameOrEmail(String text) {
        // Matches text anywhere in the name or address, so "ann" finds both "Anna" and "Joanne".
        // The text is bound as an argument, yet any % or _ inside it still acts as a LIKE
        // wildcard. Rows of other accounts are excluded, and the caller must close the returned
        // cursor.
        return context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, "(display_name LIKE '%' || ? || '%' OR data1 LIKE '%' || ? || '%') AND account_type=? AND account_name=?", new String[]{text, text, account.type, account.name}, null);
    }

    @Override
    public void addIfNotExists(Contact recipient) {
    }

    @Override
    public void clear() {
        // Deletes by account type and name, so contacts of other accounts survive.
        context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ?", new String[]{account.type, account.name});
    }

    @Override
    public Contact cursorToContact(Cursor cur) {
        // Columns are looked up by name, so cursors with a different column order also work, as
        // long as all four columns are present.
        final int remoteIdIndex = cur.getColumnIndex("data_sync1");
        final int contactNameIndex = cur.getColumnIndex("display_name");
        final int isStarredIndex = cur.getColumnIndex("starred");
        final int emailIndex = cur.getColumnIndex("data1");
        String remoteId = Long.toString(cur.getLong(remoteIdIndex));
        final String email = cur.getString(emailIndex);
        final String contactName = cur.getString(contactNameIndex);
        // The starred flag is passed on as decimal text, so 1 becomes "1".
        final int starred = cur.getInt(isStarredIndex);
        return new Contact(remoteId, contactName, email, Integer.toString(starred));
    }

    @Override
    public void addAll(Contact[] contacts) throws RemoteException, OperationApplicationException {

    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public void expire() {

    }

    public Contact getContactFromIntent(Intent intent) {
        String email = null;
        String contactName = null;
        List<String> emailAddressList = new ArrayList<>();
        Cursor cur = null;
        try {
            // The contact id is the last path segment of the intent's data URI; a missing URI
            // throws and is caught below, giving null.
            final String contactId = intent.getData().getLastPathSegment();
            cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, "contact_id=?", new String[]{contactId}, null);
            if (cur == null) {
                return null;
            }
            // Every email row of the contact is collected, and the name comes from the first row
            // that has one.
            while (cur.moveToNext()) {
                email = cur.getString(EMAIL_INDEX);
                if (email != null) {
                    emailAddressList.add(email);
                }
                if (contactName == null) {
                    contactName = cur.getString(NAME_INDEX);
                }
            }
            if (emailAddressList.size() == 0) {
                return null;
            }
            // Without any display name, the first address stands in as the name.
            if (contactName == null) {
                contactName = emailAddressList.get(0);
            }
            return new Contact(null, contactName, emailAddressList.get(0), null);
        } catch (Exception ex) {
            // Any failure is logged and reported as null, the same result as a contact without
            // email; the finally block closes the cursor on every path.
            Log.e(TAG, "Failed to get email data", ex);
            return null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }
}
