/*
 * Fluent builder over one Contact: each call fills fields and returns the builder, and build
 * returns that same object.
 */
package lv.inbox.mailapp.sync.contacts;

import lv.inbox.mailapp.sync.contacts.entity.Contact;

/**
 * Builds a new contact for the address book, e.g. from the address of a sent mail.
 */
public class ContactBuilder {
    private final Contact contact = new Contact();

    public ContactBuilder addEmail(String address, boolean primary) {
        // Adds rather than replaces, so several addresses can accumulate, even several marked
        // primary.
        contact.emails.add(new Contact.Email(address, primary));
        return this;
    }

    public ContactBuilder setName(String firstName, String middleName, String lastName) {
        contact.firstName = firstName;
        contact.middleName = middleName;
        contact.lastName = lastName;
        return this;
    }

    public Contact build() {
        return contact;
    }
}
