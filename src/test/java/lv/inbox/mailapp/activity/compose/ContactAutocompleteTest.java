/*
 * Checks contact lookup and the contact picker against fake address-book providers registered
 * under the contacts authority, so every contacts query the app makes reaches the fakes' query
 * methods. One test runs the data source's name-or-e-mail search through real SQL to show the
 * account restriction. One drives typing and completion through the autocomplete adapter and
 * completion view. One follows the picker list through a recreate and a change notification. The
 * static reversed flag of AddressBook is shared between tests and must be false again when each
 * test ends.
 */
package lv.inbox.mailapp.activity.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.contact.ContactListFragment;
import lv.inbox.mailapp.dal.contact.ContactProviderDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContactAutocompleteTest {

    /** The phone's address book, with two e-mail rows; a query without arguments lists both. */
    public static class AddressBook extends ContentProvider {
        /**
         * Shared by every instance and every test; when true, query hands out the rows in the
         * opposite order, which the list test uses to move rows after a change notification.
         */
        static boolean reversed;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String> columns = Arrays.asList("_id", "contact_id", "display_name", "starred", "data1", "data_sync1");
            // Each row lines up with the columns list by index; the projection decides which of
            // these values reach the cursor and in what order.
            Object[][] rows = {{1L, 11L, "Janis Berzins", 0, "janis@mail.example", 7L}, {2L, 12L, "Anna Ozola", 1, "anna@mail.example", 8L}};
            // Arrays.asList is backed by the array, so reversing the list reverses rows itself
            // before the loop reads it.
            if (reversed) Collections.reverse(Arrays.asList(rows));
            for (Object[] row : rows) {
                // The selection string is ignored and only args[0] filters, matched against the
                // lower-cased display name or the e-mail as it stands: "jan" keeps Janis Berzins
                // and drops Anna Ozola, while null args keeps both rows.
                if (args == null || ((String) row[2]).toLowerCase().contains(args[0]) || ((String) row[4]).contains(args[0])) {
                    MatrixCursor.RowBuilder out = cursor.newRow();
                    for (String column : projection) {
                        out.add(columns.contains(column) ? row[columns.indexOf(column)] : null);
                    }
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
            // A fresh in-memory database on every query, so each call sees the same two rows and
            // nothing carries over between queries.
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE t(_id, contact_id, display_name, starred, data1, data_sync1, account_type, account_name)");
            db.execSQL("INSERT INTO t VALUES (1, 11, 'Janis Berzins', 0, 'janis@mail.example', 7, 'lv.inbox.mailapp.account', 'anna@mail.example'),"
                    + " (2, 12, 'Janis Ozols', 0, 'ozols@mail.example', 8, 'lv.inbox.mailapp.account', 'liga@mail.example')");
            // The caller's selection, args and order run unchanged, so the result shows exactly
            // which rows the caller's where clause keeps.
            return db.query("t", projection, selection, args, null, null, order);
        }
    }

    @Test
    public void searchKeepsToTheAccountsOwnContacts() {
        // Registered before the activity is built, so the data source's queries on the contacts
        // authority reach SqlAddressBook.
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
        // A null constraint becomes an empty search string instead of a null one.
        adapter.setFilterQueryProvider(constraint -> ds.findByNameOrEmail(constraint == null ? "" : constraint.toString()));
        ContactsCompletionView to = new ContactsCompletionView(activity);
        to.setAdapter(adapter);
        activity.setContentView(to);

        to.requestFocus();
        // Typing runs the adapter's filter, whose query provider calls findByNameOrEmail with the
        // typed text.
        to.append("jan");
        // Filter results come back through the main looper, so the loop idles it and sleeps, up to
        // 50 rounds of 20 ms, until the adapter holds a row.
        for (int i = 0; i < 50 && adapter.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        to.performCompletion();

        // One token, carrying the name and address of the one suggested row.
        assertEquals(1, to.getObjects().size());
        assertEquals("janis@mail.example", to.getObjects().get(0).getEmail());
        assertEquals("Janis Berzins", to.getObjects().get(0).getName());
    }

    /**
     * The picker's contact list: nothing is picked before it has loaded, a rotation keeps its rows
     * (the loader hands its cursor on again) with one observer of the address book, and a pick
     * stays with its contact when a change to the address book moves the rows.
     */
    @Test
    public void contactListKeepsItsRowsAndPicksAcrossARotationAndAReload() throws InterruptedException {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        ContactListFragment list = ContactListFragment.newInstance(new Account("anna@mail.example", "lv.inbox.mailapp.account"));
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // Checked right after the commit, before the rows are waited for.
        assertTrue(list.getSelectedItems().isEmpty());
        LoginTest.waitFor(() -> list.getListAdapter().getCount() == 2);

        // Recreating goes through a full destroy and create; the fragment manager puts the list
        // back in the same container.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        ListFragment again = (ListFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The two rows are read without any wait after the recreate, and only one observer is
        // registered on the e-mail URI, so the recreated list has its data and no left-over
        // observer.
        assertEquals(2, again.getListAdapter().getCount());
        assertEquals(1, shadowOf(controller.get().getContentResolver()).getContentObservers(ContactsContract.CommonDataKinds.Email.CONTENT_URI).size());

        ListView rows = again.getListView();
        // The click goes through a view built from the adapter at position 0, picking Janis
        // Berzins, since reversed is still false here.
        rows.getAdapter().getView(0, null, rows).performClick();
        // Set after the pick, so the reload triggered below returns Anna Ozola first.
        AddressBook.reversed = true;
        try {
            controller.get().getContentResolver().notifyChange(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null);
            // Waits until the reload reaches the adapter, read from the second column of the first
            // row's cursor.
            LoginTest.waitFor(() -> "Anna Ozola".equals(((Cursor) rows.getAdapter().getItem(0)).getString(1)));
            // The pick must have followed the contact, not the row position it was made at.
            assertEquals("janis@mail.example", ((ContactListFragment) again).getSelectedItems().get(0).getString(ContactListFragment.KEY_ADDRESS));
        } finally {
            // Reset even when an assertion fails, since the flag is static and other tests expect
            // the original order.
            AddressBook.reversed = false;
        }
    }
}
