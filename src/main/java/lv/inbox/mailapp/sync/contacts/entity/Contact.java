/*
 * Carries one contact between the server's JSON and the device's address book. The public,
 * non-transient fields form the wire shape. The transient fields hold the local side: the stream
 * of the photo, the row's remote name, its parent row id and two flags that start true.
 * getDisplayName builds the label the rest of the app shows and logs.
 */
package lv.inbox.mailapp.sync.contacts.entity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A contact as the server sends and takes it (JSON). remoteName, parentId, visible and
 * importable describe the copy in the device's address book and are not sent.
 */
public class Contact {

    public static class Email {
        public String address;
        public boolean primary;

        public Email(String address, boolean primary) {
            this.address = address;
            this.primary = primary;
        }
    }

    public static class Phone {
        public String number;
        public int type;

        public Phone(String number, int type) {
            this.number = number;
            this.type = type;
        }
    }

    public static class Address {
        public String street;
        public String city;
        public String postalCode;
        public String country;
    }

    public String id;
    public String syncTag;
    public String displayName;
    public String firstName;
    public String middleName;
    public String lastName;
    public String organization;
    public String note;
    public List<Email> emails = new ArrayList<>();
    public List<Phone> phoneNumbers = new ArrayList<>();
    public List<Address> addresses = new ArrayList<>();

    /**
     * Transient like the four fields below, so the photo stream is not part of the JSON either;
     * whoever opens it must close it.
     */
    public transient InputStream photo;
    public transient String remoteName;
    public transient Long parentId;
    public transient boolean visible = true;
    public transient boolean importable = true;

    /**
     * Each call replaces the tag with a fresh random UUID, so any contact given a new tag no
     * longer matches the tag it had before.
     */
    public void generateSyncTag() {
        syncTag = UUID.randomUUID().toString();
    }

    /**
     * A non-empty displayName wins. Otherwise the non-empty parts of firstName, middleName and
     * lastName are joined with single spaces: "Anna", "" and "Liepa" give "Anna Liepa". With no
     * name parts, the first email's address is used. With no emails either, the result is "".
     */
    public String getDisplayName() {
        if (displayName != null && !displayName.isEmpty()) return displayName;
        StringBuilder b = new StringBuilder();
        for (String part : new String[]{firstName, middleName, lastName}) {
            // A space goes in only once something is in the builder, so skipped parts leave no
            // doubled or leading spaces.
            if (part != null && !part.isEmpty()) b.append(b.length() > 0 ? " " : "").append(part);
        }
        if (b.length() == 0 && !emails.isEmpty()) b.append(emails.get(0).address);
        return b.toString();
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    /**
     * Returns null when no parent row is set, which is the default.
     */
    public Long getParenttId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isImportable() {
        return importable;
    }

    @Override
    public String toString() {
        // Built through getDisplayName, so a nameless contact with no emails prints as "Contact{,
        // id=…".
        return "Contact{" + getDisplayName() + ", id=" + id + ", remoteName=" + remoteName + "}";
    }
}
