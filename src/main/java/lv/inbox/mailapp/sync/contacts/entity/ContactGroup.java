/*
 * Holds plain fields filled from JSON; toString shows id and name but not syncTag.
 */
package lv.inbox.mailapp.sync.contacts.entity;

/**
 * A contact group as the server sends it.
 */
public class ContactGroup {
    public String id;
    public String name;
    public String syncTag;

    @Override
    public String toString() {
        return "ContactGroup{" + id + ", " + name + "}";
    }
}
