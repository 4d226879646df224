/*
 * Reads and writes one account's raw contacts, their data rows and its groups in the contacts
 * provider, through a client the caller owns. Lookups run at once and return raw contact ids, or
 * Contact objects built from rows. Most changes are queued in pending and reach the provider only
 * when commit applies them as one batch, in queue order. groupRemoveByRemoteName and resetLocal
 * delete immediately instead. Every write goes through sync-adapter URIs.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.sync.contacts.entity.ContactGroup;

/**
 * The account's contacts in the Android contacts provider. A raw contact's SOURCE_ID is the
 * server's contact id (its remote name) and SYNC1 its sync tag; rows without a SOURCE_ID are
 * local additions that the sync uploads. Writes are queued and applied as one batch by commit().
 */
public class DefaultLocalAddressBook implements LocalAddressBook {
    private static final String TAG = "DefaultLocalAddressBook";

    private final Account account;
    private final ContentProviderClient provider;
    private final ContactResolver resolver;
    /**
     * Operations waiting for commit. Their positions matter, because inserted data rows refer back
     * to the raw contact insert by its index here.
     */
    private final ArrayList<ContentProviderOperation> pending = new ArrayList<>();

    public DefaultLocalAddressBook(Account account, ContentProviderClient provider, ContactResolver resolver) {
        this.account = account;
        this.provider = provider;
        this.resolver = resolver;
    }

    /**
     * CALLER_IS_SYNCADAPTER marks the change as coming from the sync itself, so the provider does
     * not set DIRTY and deletes rows outright instead of flagging DELETED. The account parameters
     * name whose rows are written.
     */
    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
    }

    /**
     * Limits a query to this account; it must be paired with arguments from mine.
     */
    private static final String MINE = RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?";

    /**
     * Builds arguments for MINE plus extra placeholders: mine("abc") gives {name, type, "abc"}, so
     * the account values always match MINE's two question marks.
     */
    private String[] mine(String... more) {
        String[] args = new String[2 + more.length];
        args[0] = account.name;
        args[1] = account.type;
        System.arraycopy(more, 0, args, 2, more.length);
        return args;
    }

    /**
     * Returns the _ID of every matching row. A null cursor gives an empty array, and a
     * RemoteException is wrapped so callers handle a single exception type.
     */
    private long[] ids(Uri uri, String selection, String[] args) throws LocalStorageException {
        try (Cursor c = provider.query(uri, new String[]{RawContacts._ID}, selection, args, null)) {
            if (c == null) return new long[0];
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
            return ids;
        } catch (RemoteException e) {
            throw new LocalStorageException(e);
        }
    }

    /**
     * A contact's server id is remoteName when set, otherwise id; null is what add turns into a
     * dirty local row.
     */
    private static String remoteOf(Contact contact) {
        return contact.remoteName != null ? contact.remoteName : contact.id;
    }

    /**
     * Finds this account's raw contact whose SOURCE_ID is remoteName; deleted rows count only with
     * includeDeleted. When several rows match, the first one returned is used. A null name gives
     * null without a query.
     */
    private Long rawIdOf(String remoteName, boolean includeDeleted) throws LocalStorageException {
        if (remoteName == null) return null;
        long[] found = ids(RawContacts.CONTENT_URI, MINE + " AND " + RawContacts.SOURCE_ID + "=?"
                + (includeDeleted ? "" : " AND " + RawContacts.DELETED + "=0"), mine(remoteName));
        return found.length == 0 ? null : found[0];
    }

    @Override
    public Contact getIfContains(Contact contact) throws LocalStorageException {
        // The contact comes back without data rows; only SOURCE_ID, SYNC1, visibility and parentId
        // are filled.
        Long id = rawIdOf(remoteOf(contact), false);
        return id == null ? null : findById(id, false);
    }

    @Override
    public boolean contains(Contact contact) throws LocalStorageException {
        // With a server id, identity is that id. Without one, any live row of this account with
        // the same primary display name counts as a match.
        if (remoteOf(contact) != null) return rawIdOf(remoteOf(contact), false) != null;
        return ids(RawContacts.CONTENT_URI, MINE + " AND " + RawContacts.DELETED + "=0 AND "
                + RawContacts.DISPLAY_NAME_PRIMARY + "=?", mine(contact.getDisplayName())).length > 0;
    }

    @Override
    public void add(Contact contact) throws LocalStorageException {
        // back is the index the raw contact insert takes in the batch. With 3 operations already
        // queued it is 3, and every data row then points at result 3 to get the new raw contact
        // id.
        int back = pending.size();
        String remote = remoteOf(contact);
        // A contact without a server id is inserted dirty with no SOURCE_ID, which is what findNew
        // selects, so the next upload picks it up. A contact from the server starts clean.
        pending.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
                .withValue(RawContacts.ACCOUNT_NAME, account.name)
                .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(RawContacts.SOURCE_ID, remote)
                .withValue(RawContacts.SYNC1, contact.syncTag)
                .withValue(RawContacts.DIRTY, remote == null ? 1 : 0)
                .build());
        addData(contact, back, -1);
    }

    /** Data rows of the contact, for the raw contact inserted at pending[back] or with rawId. */
    private void addData(Contact contact, int back, long rawId) throws LocalStorageException {
        // The name row is always written, even when every name part is null.
        ArrayList<ContentProviderOperation.Builder> rows = new ArrayList<>();
        rows.add(row(StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName())
                .withValue(StructuredName.GIVEN_NAME, contact.firstName)
                .withValue(StructuredName.MIDDLE_NAME, contact.middleName)
                .withValue(StructuredName.FAMILY_NAME, contact.lastName));
        // Email type is always TYPE_OTHER; only the contact's primary flag is kept.
        for (Contact.Email e : contact.emails) {
            rows.add(row(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, e.address)
                    .withValue(Email.TYPE, Email.TYPE_OTHER).withValue(Data.IS_PRIMARY, e.primary ? 1 : 0));
        }
        for (Contact.Phone p : contact.phoneNumbers) {
            rows.add(row(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, p.number).withValue(Phone.TYPE, p.type));
        }
        for (Contact.Address a : contact.addresses) {
            rows.add(row(StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.STREET, a.street)
                    .withValue(StructuredPostal.CITY, a.city).withValue(StructuredPostal.POSTCODE, a.postalCode)
                    .withValue(StructuredPostal.COUNTRY, a.country));
        }
        if (contact.organization != null) {
            rows.add(row(Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, contact.organization));
        }
        if (contact.note != null) rows.add(row(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, contact.note));
        // The photo stream is read to its end and closed here, so each contact's photo can be
        // added only once.
        if (contact.photo != null) rows.add(row(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, bytes(contact.photo)));
        for (ContentProviderOperation.Builder b : rows) {
            // A negative rawId means the raw contact is inserted in this same batch, so its id
            // comes from result back; otherwise the existing row's id is written directly.
            if (rawId < 0) b.withValueBackReference(Data.RAW_CONTACT_ID, back);
            else b.withValue(Data.RAW_CONTACT_ID, rawId);
            pending.add(b.build());
        }
    }

    private ContentProviderOperation.Builder row(String mimeType) {
        // Data rows are inserted through the sync-adapter URI, so adding them does not mark the
        // contact dirty.
        return ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI)).withValue(Data.MIMETYPE, mimeType);
    }

    /**
     * Copies the whole stream into memory in 8 KB chunks and closes it, even on failure; an I/O
     * error becomes a LocalStorageException.
     */
    private static byte[] bytes(InputStream in) throws LocalStorageException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new LocalStorageException(e);
        }
    }

    @Override
    public void addIfNotExists(Contact contact) throws LocalStorageException {
        // The check sees only committed rows, not operations still queued. Queuing the same new
        // contact twice before commit therefore adds it twice.
        if (!contains(contact)) add(contact);
    }

    @Override
    public void commit() throws LocalStorageException {
        if (pending.isEmpty()) return;
        try {
            // The batch runs on a copy, and pending is cleared whether it succeeds or fails. A
            // failed batch is dropped, not carried into the next commit.
            provider.applyBatch(new ArrayList<>(pending));
        } catch (Exception e) {
            throw new LocalStorageException(e);
        } finally {
            pending.clear();
        }
    }

    @Override
    public boolean hasSyncTagMatch(String contactId, String syncTag) throws LocalStorageException {
        // A null syncTag never matches and skips the query. Otherwise both SOURCE_ID and SYNC1
        // must equal the given values, and deleted rows are included.
        return syncTag != null && ids(RawContacts.CONTENT_URI, MINE + " AND " + RawContacts.SOURCE_ID + "=? AND "
                + RawContacts.SYNC1 + "=?", mine(contactId, syncTag)).length > 0;
    }

    @Override
    public void updateByRemoteName(Contact contact) throws LocalStorageException {
        // A contact missing locally is added instead. An existing one keeps its raw id: all its
        // data rows are deleted, SYNC1 is set and DIRTY cleared, then the new data rows follow, in
        // that order within one batch.
        Long rawId = rawIdOf(remoteOf(contact), false);
        if (rawId == null) {
            add(contact);
            return;
        }
        pending.add(ContentProviderOperation.newDelete(asSyncAdapter(Data.CONTENT_URI))
                .withSelection(Data.RAW_CONTACT_ID + "=?", new String[]{rawId.toString()}).build());
        pending.add(ContentProviderOperation.newUpdate(asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId)))
                .withValue(RawContacts.SYNC1, contact.syncTag).withValue(RawContacts.DIRTY, 0).build());
        // rawId comes from the provider and is not negative, so back is ignored and the rows use
        // rawId directly.
        addData(contact, 0, rawId);
    }

    @Override
    public Contact findByRemoteName(String remoteName, boolean populate, boolean includeDeleted) throws LocalStorageException {
        Long rawId = rawIdOf(remoteName, includeDeleted);
        if (rawId == null) throw new LocalStorageException("No contact " + remoteName);
        return findById(rawId, populate);
    }

    @Override
    public Contact findById(long id, boolean populate) throws LocalStorageException {
        Contact contact = new Contact();
        try (Cursor c = provider.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id),
                new String[]{RawContacts.SOURCE_ID, RawContacts.SYNC1, RawContacts.DELETED}, null, null, null)) {
            if (c == null || !c.moveToFirst()) throw new LocalStorageException("No contact " + id);
            contact.remoteName = c.getString(0);
            contact.syncTag = c.getString(1);
            // visible is false for a row the phone has marked deleted; clearDirty uses it to
            // choose between delete and update.
            contact.visible = c.getInt(2) == 0;
        } catch (RemoteException e) {
            throw new LocalStorageException(e);
        }
        // parentId records the local raw id, which delete and clearDirty use instead of a lookup
        // by server id.
        contact.parentId = id;
        if (populate) readData(contact, id);
        return contact;
    }

    private void readData(Contact contact, long id) throws LocalStorageException {
        // Column positions used below: 0 MIMETYPE, 1 to 5 DATA1 to DATA5, 6 DATA7, 7 DATA9, 8
        // DATA10, 9 IS_PRIMARY. For example, an address's city is DATA7 at position 6.
        try (Cursor c = provider.query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2,
                        Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA7, Data.DATA9, Data.DATA10, Data.IS_PRIMARY},
                Data.RAW_CONTACT_ID + "=?", new String[]{Long.toString(id)}, null)) {
            while (c != null && c.moveToNext()) {
                // Rows of other mime types are skipped, photos included, so a contact read back
                // has no photo.
                switch (c.getString(0)) {
                    case StructuredName.CONTENT_ITEM_TYPE:
                        contact.displayName = c.getString(1);
                        contact.firstName = c.getString(2);
                        contact.lastName = c.getString(3);
                        contact.middleName = c.getString(5);
                        break;
                    case Email.CONTENT_ITEM_TYPE:
                        contact.emails.add(new Contact.Email(c.getString(1), c.getInt(9) != 0));
                        break;
                    case Phone.CONTENT_ITEM_TYPE:
                        contact.phoneNumbers.add(new Contact.Phone(c.getString(1), c.getInt(2)));
                        break;
                    case StructuredPostal.CONTENT_ITEM_TYPE:
                        Contact.Address a = new Contact.Address();
                        a.street = c.getString(4);
                        a.city = c.getString(6);
                        a.postalCode = c.getString(7);
                        a.country = c.getString(8);
                        contact.addresses.add(a);
                        break;
                    case Organization.CONTENT_ITEM_TYPE:
                        contact.organization = c.getString(1);
                        break;
                    case Note.CONTENT_ITEM_TYPE:
                        contact.note = c.getString(1);
                        break;
                    default:
                }
            }
        } catch (RemoteException e) {
            throw new LocalStorageException(e);
        }
        // Set only when data rows are read; findById without populate leaves importable untouched.
        contact.importable = !contact.emails.isEmpty() || !contact.phoneNumbers.isEmpty();
    }

    @Override
    public long[] findByAccount(Account from) throws LocalStorageException {
        // A null account selects rows with no account, the phone's own contacts. Otherwise MINE is
        // filled with from's name and type, not this book's account, so other accounts can be read
        // for import.
        if (from == null) {
            return ids(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME + " IS NULL AND " + RawContacts.DELETED + "=0", null);
        }
        return ids(RawContacts.CONTENT_URI, MINE + " AND " + RawContacts.DELETED + "=0", new String[]{from.name, from.type});
    }

    @Override
    public void delete(Contact contact) throws LocalStorageException {
        // A set parentId is used as it is. Otherwise the row is found by server id, including
        // deleted rows, and nothing is queued when none exists.
        Long rawId = contact.parentId != null ? contact.parentId : rawIdOf(remoteOf(contact), true);
        if (rawId == null) return;
        pending.add(ContentProviderOperation.newDelete(
                asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId))).build());
    }

    @Override
    public void groupAdd(ContactGroup group) {
        // A new group is visible and carries its server id as SOURCE_ID together with its sync
        // tag.
        pending.add(ContentProviderOperation.newInsert(asSyncAdapter(Groups.CONTENT_URI))
                .withValue(Groups.ACCOUNT_NAME, account.name).withValue(Groups.ACCOUNT_TYPE, account.type)
                .withValue(Groups.SOURCE_ID, group.id).withValue(Groups.TITLE, group.name)
                .withValue(Groups.SYNC1, group.syncTag).withValue(Groups.GROUP_VISIBLE, 1).build());
    }

    @Override
    public boolean groupHasSyncTagMatch(String groupId, String syncTag) throws LocalStorageException {
        return syncTag != null && ids(Groups.CONTENT_URI, MINE + " AND " + Groups.SOURCE_ID + "=? AND "
                + Groups.SYNC1 + "=?", mine(groupId, syncTag)).length > 0;
    }

    @Override
    public void groupUpdateByRemoteName(ContactGroup group) {
        // Updates by selection rather than by id, so every group of this account with that
        // SOURCE_ID changes; no match is not an error.
        pending.add(ContentProviderOperation.newUpdate(asSyncAdapter(Groups.CONTENT_URI))
                .withSelection(MINE + " AND " + Groups.SOURCE_ID + "=?", mine(group.id))
                .withValue(Groups.TITLE, group.name).withValue(Groups.SYNC1, group.syncTag).build());
    }

    @Override
    public void groupRemoveByRemoteName(String groupId) throws RemoteException {
        // Runs at once, outside the pending batch, so it takes effect before any operations queued
        // earlier.
        provider.delete(asSyncAdapter(Groups.CONTENT_URI), MINE + " AND " + Groups.SOURCE_ID + "=?", mine(groupId));
    }

    @Override
    public void resetLocal() {
        try {
            // Both deletes run at once as sync adapter, so rows are removed outright. A
            // RemoteException is only logged, and if the first delete fails the second is skipped.
            provider.delete(asSyncAdapter(RawContacts.CONTENT_URI), MINE, mine());
            provider.delete(asSyncAdapter(Groups.CONTENT_URI), MINE, mine());
        } catch (RemoteException e) {
            Log.e(TAG, "resetLocal", e);
        }
    }

    /**
     * These selections serve both raw contacts and groups, which share the DIRTY, DELETED and
     * SOURCE_ID column names. NEW is a dirty local row with no server id; UPDATED is a dirty row
     * that has one.
     */
    private static final String DELETED = RawContacts.DELETED + "=1";
    private static final String NEW = RawContacts.DIRTY + "=1 AND " + RawContacts.DELETED + "=0 AND " + RawContacts.SOURCE_ID + " IS NULL";
    private static final String UPDATED = RawContacts.DIRTY + "=1 AND " + RawContacts.DELETED + "=0 AND " + RawContacts.SOURCE_ID + " IS NOT NULL";

    @Override public long[] groupsFindDeleted() throws LocalStorageException { return ids(Groups.CONTENT_URI, MINE + " AND " + DELETED, mine()); }
    @Override public long[] groupsFindNew() throws LocalStorageException { return ids(Groups.CONTENT_URI, MINE + " AND " + NEW, mine()); }
    @Override public long[] groupsFindUpdated() throws LocalStorageException { return ids(Groups.CONTENT_URI, MINE + " AND " + UPDATED, mine()); }
    @Override public long[] findDeleted() throws LocalStorageException { return ids(RawContacts.CONTENT_URI, MINE + " AND " + DELETED, mine()); }
    @Override public long[] findNew() throws LocalStorageException { return ids(RawContacts.CONTENT_URI, MINE + " AND " + NEW, mine()); }
    @Override public long[] findUpdated() throws LocalStorageException { return ids(RawContacts.CONTENT_URI, MINE + " AND " + UPDATED, mine()); }

    /**
     * Queues a single-column update by raw id; through the sync-adapter URI it does not set DIRTY
     * again.
     */
    private void updateRaw(long id, String column, String value) {
        pending.add(ContentProviderOperation.newUpdate(asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id)))
                .withValue(column, value).build());
    }

    @Override
    public void updateWithSyncTag(long id, String syncTag) {
        updateRaw(id, RawContacts.SYNC1, syncTag);
    }

    @Override
    public void updateWithRemoteName(long id, String remoteName) {
        updateRaw(id, RawContacts.SOURCE_ID, remoteName);
    }

    @Override
    public void clearRemoteName(long id) {
        // While DIRTY is still set, clearing SOURCE_ID makes the row match NEW again.
        updateRaw(id, RawContacts.SOURCE_ID, null);
    }

    /** A row deleted on the phone is removed for good once the server has it deleted too. */
    @Override
    public void clearDirty(Contact contact) {
        // parentId must be set, as findById does, because it names the row to update or delete.
        Uri uri = asSyncAdapter(ContentUris.withAppendedId(RawContacts.CONTENT_URI, contact.parentId));
        pending.add(contact.visible ? ContentProviderOperation.newUpdate(uri).withValue(RawContacts.DIRTY, 0).build()
                : ContentProviderOperation.newDelete(uri).build());
    }
}
