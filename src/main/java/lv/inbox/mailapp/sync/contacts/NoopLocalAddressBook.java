/*
 * Satisfies LocalAddressBook while storing nothing. Every query reports an empty book: null, false
 * or an empty id array. Every write is dropped, so a sync run against it uploads nothing and keeps
 * nothing. The two lookups by id are the exception: they throw, because the interface gives them
 * no way to answer "absent".
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;

import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.sync.contacts.entity.ContactGroup;

/**
 * The address book used without the contacts permission: it holds nothing and keeps nothing.
 */
public class NoopLocalAddressBook implements LocalAddressBook {
    /**
     * One zero-length array is shared by every find method; it has no elements, so handing the
     * same instance to all callers can change nothing.
     */
    private static final long[] NONE = new long[0];

    /**
     * Returning null and false tells callers that nothing is stored, so any add they then make is
     * dropped by add or addIfNotExists.
     */
    @Override public Contact getIfContains(Contact contact) { return null; }
    @Override public boolean contains(Contact contact) { return false; }
    @Override public void add(Contact contact) {}
    @Override public void addIfNotExists(Contact contact) {}
    /**
     * Nothing was queued, so commit has nothing to write.
     */
    @Override public void commit() {}
    @Override public boolean hasSyncTagMatch(String contactId, String syncTag) { return false; }
    @Override public void updateByRemoteName(Contact contact) {}
    /**
     * Unlike the other queries, this throws rather than returning null. A caller that expects the
     * contact to exist ends up in its LocalStorageException path, with the remote name in the
     * message.
     */
    @Override public Contact findByRemoteName(String remoteName, boolean populate, boolean includeDeleted) throws LocalStorageException {
        throw new LocalStorageException("No contact " + remoteName);
    }
    /**
     * Throws for every id, including ids taken from findByAccount, which is always empty here
     * anyway.
     */
    @Override public Contact findById(long id, boolean populate) throws LocalStorageException {
        throw new LocalStorageException("No contact " + id);
    }
    @Override public long[] findByAccount(Account account) { return NONE; }
    @Override public void delete(Contact contact) {}
    @Override public void groupAdd(ContactGroup group) {}
    @Override public boolean groupHasSyncTagMatch(String groupId, String syncTag) { return false; }
    @Override public void groupUpdateByRemoteName(ContactGroup group) {}
    @Override public void groupRemoveByRemoteName(String groupId) {}
    @Override public void resetLocal() {}
    @Override public long[] groupsFindDeleted() { return NONE; }
    @Override public long[] groupsFindNew() { return NONE; }
    @Override public long[] groupsFindUpdated() { return NONE; }
    @Override public long[] findDeleted() { return NONE; }
    @Override public long[] findNew() { return NONE; }
    @Override public long[] findUpdated() { return NONE; }
    @Override public void updateWithSyncTag(long id, String syncTag) {}
    @Override public void updateWithRemoteName(long id, String remoteName) {}
    @Override public void clearRemoteName(long id) {}
    @Override public void clearDirty(Contact contact) {}
}
