/*
 * Shows the device's email contacts in a fast-scrolling, multi-select list and gives back the
 * chosen name and address pairs. onCreateLoader builds a query over the email data table, narrowed
 * to one account when contact sync is on for it. onLoadFinished copies the result into an
 * in-memory cursor with one row per address and hands it to ContactAdapter. A content observer on
 * the email table forces the same loader to reload on each change; its subscription lives from
 * onActivityCreated until onDestroyView. A long press offers to edit the contact behind that row,
 * and the account travels in the fragment arguments through Args.
 */
package lv.inbox.mailapp.activity.contact;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.settings.SyncManagment;
import lv.inbox.rx.RxContentObserver;

import rx.Subscription;

public class ContactListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ContactListFragment.class.getName();

    private LoaderManager lm;
    private View rootView;
    private ContactAdapter mAdapter;
    private TextView empty;
    private Subscription sub;

    public final static String KEY_DISPLAY_NAME = "key_display_name";
    public final static String KEY_ADDRESS = "key_address";

    /**
     * This column order is also the row layout of the copy built in onLoadFinished. A new column
     * needs its value added at the same place in that addRow call.
     */
    private static final String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Email._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.CommonDataKinds.Email.DATA1,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        rootView.setBackgroundColor(getThemedBackground());
        // Kept so onLoadFinished can set the empty-list message.
        empty = rootView.findViewById(android.R.id.empty);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        lm = LoaderManager.getInstance(this);
        lm.initLoader(0, null, this);

        // Each change notification on the email table reloads loader 0, which ends in
        // onLoadFinished with a fresh copy.
        sub = RxContentObserver.fromContentUri(getContext(),
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new Handler())
                .subscribe(e -> lm.getLoader(0).forceLoad(),
                        e -> Log.e(TAG, "Error while listening for changes on contact provider"));

        // No cursor is given here; the first one arrives through swapCursor in onLoadFinished.
        mAdapter = new ContactAdapter(R.layout.list_item_contacts, getActivity(), null, true);
        mAdapter.setItemCheckListener(new ContactAdapter.ItemCheckListener() {
            @Override
            public void onItemChecked(long id) {
            }

            @Override
            public void onItemLongClicked(long contactId, int pos) {
                showContactContextMenu(contactId, pos);
            }
        });
        setListAdapter(mAdapter);
        // Fast scroll draws its sections from the adapter's SectionIndexer, which is built from
        // display names.
        getListView().setFastScrollEnabled(true);
    }

    @Override
    public void onDestroyView() {
        // The observer is subscribed again in onActivityCreated when a view is created anew.
        sub.unsubscribe();
        super.onDestroyView();
    }

    private void showContactContextMenu(final long contactId, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence[] menuItems = {getResources().getString(R.string.edit)};
        builder.setItems(menuItems, (dialog, which) -> {
            // pos is the position captured when the row was bound. The current cursor is moved
            // there to read that row's contact id and lookup key.
            Cursor c = mAdapter.getCursor();
            c.moveToPosition(pos);
            String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            long id = c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
            // A lookup URI pairs the contact id with its lookup key, so the contacts provider can
            // still resolve the contact if its id changes.
            Uri uri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            // Asks the contacts editor to finish once the contact is saved, which brings the user
            // back to this list.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startActivity(intent);
        });

        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
        });
        builder.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Account account = null;
        // The account comes from the arguments that newInstance stored.
        if (ContactListFragment.Args.fromBundle(getArguments()).account != null) {
            account = ContactListFragment.Args.fromBundle(getArguments()).account;
        }

        final String selection;

        String[] selectionArgs = null;

        // Restrict to the account's contacts when contact sync is enabled for it,
        // otherwise query all contacts with an email address.
        if (account == null
                || !SyncManagment.isContactSyncEnabled(account)) {
            // NOT LIKE '' drops rows whose address is empty.
            selection = ContactsContract.CommonDataKinds.Email.DATA1 + " NOT LIKE ''";
        } else {

            selection = ContactsContract.CommonDataKinds.Email.DATA1
                    + " NOT LIKE ''"
                    + " AND " + ContactsContract.RawContacts.ACCOUNT_NAME
                    + "=?" + " AND "
                    + ContactsContract.RawContacts.ACCOUNT_TYPE
                    + "=?";

            // The account name and type are bound as selection arguments, filling the two ?
            // placeholders in order, rather than being joined into the SQL.
            selectionArgs = new String[]
                    {
                            account.name,
                            account.type
                    };
        }

        return new CursorLoader(
                getActivity(),
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION,
                selection,
                selectionArgs,
                "CASE WHEN " + ContactsContract.Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " +
                        ContactsContract.Contacts.DISPLAY_NAME + ", "
                        + ContactsContract.CommonDataKinds.Email.DATA1
                        + " COLLATE NOCASE");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        MatrixCursor matrixCursor = new MatrixCursor(PROJECTION);
        // Addresses already copied. Because of the sort order, the first row for an address is
        // kept and later rows with the same address are dropped.
        Set<String> visited = new HashSet<>();
        // The loader owns the cursor and may deliver it again (after a rotation), so it is read
        // from the start and not closed here. Stops the copy if the source cursor has been closed.
        data.moveToPosition(-1);
        while (!data.isClosed() && data.moveToNext()) {
            long _id, photo_id, contact_id;
            String displayName, emailAddress, lookup;

            _id = data.getLong(data.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
            displayName = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            photo_id = data.getLong(data.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
            emailAddress = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
            contact_id = data.getLong(data.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
            lookup = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Email.LOOKUP_KEY));

            if (!visited.contains(emailAddress)) {
                visited.add(emailAddress);
                matrixCursor.addRow(new Object[]{_id, displayName, photo_id, emailAddress, contact_id, lookup});
            }
        }

        // The no-contacts text is set only when the copy has no rows; otherwise the text goes back
        // to the loading message.
        if (matrixCursor.getCount() < 1) {
            empty.setText(R.string.no_contacts_found);
        } else {
            empty.setText(R.string.loading);
        }

        // Besides replacing the adapter's data, swapCursor rebuilds the alphabet indexer from this
        // copy.
        mAdapter.swapCursor(matrixCursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's data when the loader's cursor is reset.
        mAdapter.swapCursor(null);
    }

    /**
     * Returns one Bundle per selected id, holding a name and an address, in list order.
     */
    public ArrayList<Bundle> getSelectedItems() {
        Cursor cursor = mAdapter.getCursor();
        Set<Long> selectedIds = mAdapter.getSelectedIds();
        ArrayList<Bundle> result = new ArrayList<Bundle>();
        // Nothing can have been picked before the first load has finished.
        if (cursor == null) return result;
        // Rows are found by their id: positions change when the list reloads.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (!selectedIds.contains(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID)))) {
                continue;
            }
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String address = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
            Bundle bundle = new Bundle(2);
            bundle.putString(KEY_DISPLAY_NAME, name);
            bundle.putString(KEY_ADDRESS, address);
            result.add(bundle);
        }
        return result;
    }

    /**
     * Resolves the theme's colorBackground attribute, following references, and returns the
     * resolved data as the color for the root view.
     */
    public int getThemedBackground() {
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        return typedValue.data;
    }

    /**
     * The account must not be null, because toBundle reads its name and type.
     */
    public static ContactListFragment newInstance(Account account) {
        ContactListFragment fragment = new ContactListFragment();
        Bundle args = Args.newInstance(account).toBundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Converts the account to and from the fragment argument Bundle by storing its name and type
     * under two keys.
     */
    public static class Args {
        private final static String KEY_ACCOUNT_NAME = "account_name";
        private final static String KEY_ACCOUNT_TYPE = "account_type";

        public final Account account;

        private Args(Account account) {
            this.account = account;
        }

        public static Args newInstance(Account account) {
            return new Args(account);
        }

        public static Args fromBundle(Bundle args) {
            String type = args.getString(KEY_ACCOUNT_TYPE);
            String name = args.getString(KEY_ACCOUNT_NAME);
            // A new Account is built from the two stored strings, so fromBundle always returns an
            // Args with a non-null account.
            Account account = new Account(name, type);
            return Args.newInstance(account);
        }

        public Bundle toBundle() {
            Bundle args = new Bundle();
            args.putString(KEY_ACCOUNT_NAME, account.name);
            args.putString(KEY_ACCOUNT_TYPE, account.type);
            return args;
        }
    }

}
