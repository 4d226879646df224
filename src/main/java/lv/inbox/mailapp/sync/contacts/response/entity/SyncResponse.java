/*
 * Each instance is one parsed line. contact and group may both be null, and toString prints
 * neither: only the operation, both ids and seq.
 */
package lv.inbox.mailapp.sync.contacts.response.entity;

import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.sync.contacts.entity.ContactGroup;

/**
 * One line of the contact quick-sync stream.
 */
public class SyncResponse {

    /**
     * Adding a constant changes what the parser will accept, and every switch over Operation must
     * handle the new case.
     */
    public enum Operation { Add, Update, Remove, GroupAdd, GroupUpdate, GroupRemove, ReSync }

    public Operation operation;
    public String contactId;
    public String recordId;
    public Contact contact;
    public ContactGroup group;
    public long seq;

    @Override
    public String toString() {
        return "SyncResponse{" + operation + ", " + contactId + ", " + recordId + ", seq=" + seq + "}";
    }
}
