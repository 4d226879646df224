/*
 * Holds one recipient picked in compose, with its remote id, name, address and starred value.
 * Tokens with the same address count as one in sets and maps, whatever their name.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

/**
 * A recipient token in compose: an address with its name, as picked from the contacts.
 */
public class Contact implements Serializable {

    private String remoteId;
    private String name;
    private String email;
    private String starred;

    public Contact() {
    }

    public Contact(String remoteId, String name, String email, String starred) {
        this.remoteId = remoteId;
        this.name = name;
        this.email = email;
        this.starred = starred;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getStarred() {
        return starred;
    }

    /**
     * Two tokens are the same recipient when their addresses are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Contact && String.valueOf(email).equalsIgnoreCase(String.valueOf(((Contact) o).email));
    }

    @Override
    public int hashCode() {
        // Lower-casing keeps the hash in step with the case-blind equals, so the two example
        // addresses above land in the same bucket.
        return String.valueOf(email).toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name == null ? email : name + " <" + email + ">";
    }
}
