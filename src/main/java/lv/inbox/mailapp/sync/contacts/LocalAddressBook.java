/*
 * Contract between the contact sync and the device's contacts. It covers lookups by remote name,
 * local id or account, and queries for new, updated and deleted rows, for contacts and for groups
 * alike. It also writes back server ids, sync tags and dirty flags once the server has answered.
 * Factory hands out one of three books per account and role, and NoopLocalAddressBook stands in
 * for all of them. Additions take effect only once the caller has called commit().
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.os.RemoteException;

import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.sync.contacts.entity.ContactGroup;

/**
 * The device's address book as the contact sync sees it. Changes are queued and written by
 * commit().
 */
public interface LocalAddressBook {

    interface Factory {
        /** The account's own contacts, written as the sync adapter. */
        LocalAddressBook createLocal(Account account);

        /** Reads the contacts of any account, to copy them from. */
        LocalAddressBook createForExport(Account account);

        /** Writes copied contacts into the account as new, so the next sync uploads them. */
        LocalAddressBook createForImport(Account account);
    }

    /**
     * May return null for a contact that is not stored, as NoopLocalAddressBook does, so callers
     * must check the result.
     */
    Contact getIfContains(Contact contact) throws LocalStorageException;

    boolean contains(Contact contact) throws LocalStorageException;

    void add(Contact contact) throws LocalStorageException;

    void addIfNotExists(Contact contact) throws LocalStorageException;

    void commit() throws LocalStorageException;

    boolean hasSyncTagMatch(String contactId, String syncTag) throws LocalStorageException;

    void updateByRemoteName(Contact contact) throws LocalStorageException;

    /**
     * An implementation may signal "not found" by throwing LocalStorageException rather than
     * returning null; NoopLocalAddressBook always throws here.
     */
    Contact findByRemoteName(String remoteName, boolean populate, boolean includeDeleted) throws LocalStorageException;

    Contact findById(long id, boolean populate) throws LocalStorageException;

    /**
     * Returns local row ids, not Contact objects; each id has to go through findById to get a
     * contact.
     */
    long[] findByAccount(Account account) throws LocalStorageException;

    void delete(Contact contact) throws LocalStorageException;

    void groupAdd(ContactGroup group) throws LocalStorageException;

    boolean groupHasSyncTagMatch(String groupId, String syncTag) throws LocalStorageException;

    void groupUpdateByRemoteName(ContactGroup group) throws LocalStorageException;

    /**
     * Declares RemoteException instead of LocalStorageException, so callers need a separate catch
     * for this call.
     */
    void groupRemoveByRemoteName(String groupId) throws RemoteException;

    /**
     * The only method here with no checked exception.
     */
    void resetLocal();

    /**
     * Each find method returns an array of local ids. NoopLocalAddressBook returns an empty array,
     * never null, so callers can loop without a null check.
     */
    long[] groupsFindDeleted() throws LocalStorageException;

    long[] groupsFindNew() throws LocalStorageException;

    long[] groupsFindUpdated() throws LocalStorageException;

    long[] findDeleted() throws LocalStorageException;

    long[] findNew() throws LocalStorageException;

    long[] findUpdated() throws LocalStorageException;

    void updateWithSyncTag(long id, String syncTag) throws LocalStorageException;

    /**
     * Declares both checked exceptions, unlike its sibling updateWithSyncTag.
     */
    void updateWithRemoteName(long id, String remoteName) throws LocalStorageException, RemoteException;

    void clearRemoteName(long id) throws LocalStorageException;

    void clearDirty(Contact contact) throws LocalStorageException;
}
