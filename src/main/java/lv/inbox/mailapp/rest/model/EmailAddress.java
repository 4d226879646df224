/*
 * Holds an address with an optional personal name and turns it into three text forms. The forms
 * are the encoded header form, a display form with angle brackets and a short display name. from
 * parses text back into an instance.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

import javax.mail.inbox.Address;
import javax.mail.inbox.InternetAddress;

/**
 * A mail address with its optional personal name, as the server sends it in from/to/cc/bcc.
 */
public class EmailAddress implements Serializable {

    private final String personal;
    private final String address;

    public EmailAddress(String personal, String address) {
        this.personal = personal;
        this.address = address;
    }

    public String getPersonal() {
        return personal;
    }

    public String getAddress() {
        return address;
    }

    /**
     * RFC 822 form with the personal part quoted (and MIME-encoded when needed), so that a list
     * joined with "," reads back through InternetAddress.parse.
     */
    public String toMailAddress() {
        return new InternetAddress(address, personal).toEncodedString();
    }

    /**
     * "Name <address>" for display, or the bare address when there is no name.
     */
    public String toMailPrintableAddress() {
        return hasPersonal() ? personal + " <" + address + ">" : address;
    }

    private boolean hasPersonal() {
        return personal != null && !personal.trim().isEmpty();
    }

    /**
     * Returns null when the text holds no parseable address.
     */
    public static EmailAddress from(String text) {
        try {
            Address[] parsed = InternetAddress.parse(text);
            return parsed.length == 0 ? null : new EmailAddress(parsed[0].getPersonal(), parsed[0].getAddress());
        } catch (RuntimeException e) {
            // A runtime exception raised while parsing also gives null, so callers only need to
            // check for null.
            return null;
        }
    }

    /**
     * The display name: the personal part, else the address.
     */
    @Override
    public String toString() {
        return hasPersonal() ? personal : address;
    }
}
