package lv.inbox.mailapp.activity.compose;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.contact.ContactProviderDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactAutocompleteTest {

    /** The phone's address book, with two e-mail rows. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[][] rows = {{1L, 11L, "Janis Berzins", 0, "janis@mail.example", 7L}, {2L, 12L, "Anna Ozola", 1, "anna@mail.example", 8L}};
            for (Object[] row : rows) {
                if (((String) row[2]).toLowerCase().contains(args[0]) || ((String) row[4]).contains(args[0])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The address book as SQL, with a contact of another account of the app; the selection runs as given. */
    public static class SqlAddressBook extends AddressBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE t(_id, contact_id, display_name, starred, data1, data_sync1, account_type, account_name)");
            db.execSQL("INSERT INTO t VALUES (1, 11, 'Janis Berzins', 0, 'janis@mail.example', 7, 'lv.inbox.mailapp.account', 'anna@mail.example'),"
                    + " (2, 12, 'Janis Ozols', 0, 'ozols@mail.example', 8, 'lv.inbox.mailapp.account', 'liga@mail.example')");
            return db.query("t", projection, selection, args, null, null, order);
        }
    }

    @Test
    public void searchKeepsToTheAccountsOwnContacts() {
        Robolectric.setupContentProvider(SqlAddressBook.class, ContactsContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (Cursor found = new ContactProviderDataSource(activity, new Account("anna@mail.example", "lv.inbox.mailapp.account")).findByNameOrEmail("Janis")) {
            assertEquals(1, found.getCount());
        }
    }

    /** Typing part of a name and completing turns the suggested contact into a token. */
    @Test
    public void typedNameCompletesToTheContactToken() throws InterruptedException {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContactProviderDataSource ds = new ContactProviderDataSource(activity, new Account("anna@mail.example", "lv.inbox.mailapp.account"));
        AutoCompleteCursorAdapter adapter = new AutoCompleteCursorAdapter(ds, activity, R.layout.contact_item, null,
                ds.getAutocompleteUiBindings(), new int[]{R.id.contact_name, R.id.contact_email}, 0);
        adapter.setFilterQueryProvider(constraint -> ds.findByNameOrEmail(constraint == null ? "" : constraint.toString()));
        ContactsCompletionView to = new ContactsCompletionView(activity);
        to.setAdapter(adapter);
        activity.setContentView(to);

        to.requestFocus();
        to.append("jan");
        for (int i = 0; i < 50 && adapter.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        to.performCompletion();

        assertEquals(1, to.getObjects().size());
        assertEquals("janis@mail.example", to.getObjects().get(0).getEmail());
        assertEquals("Janis Berzins", to.getObjects().get(0).getName());
    }
}
