/*
 * Stand-in for the app's repackaged mail-address classes (javax.mail.inbox), which no registry
 * serves. Parsing and encoding are handed on to com.sun.mail:android-mail (javax.mail.internet).
 * The plain fields keep a Gson round trip (outbox rows) working.
 */
package javax.mail.inbox;

import java.io.Serializable;

public abstract class Address implements Serializable {

    private String address;
    private String personal;

    protected Address() {
    }

    protected Address(String address, String personal) {
        this.address = address;
        this.personal = personal;
    }

    public String getAddress() {
        return address;
    }

    public String getPersonal() {
        return personal;
    }

    /**
     * RFC 822 form, the personal part quoted and MIME-encoded where needed.
     */
    public abstract String toEncodedString();

    public static Address[] parse(String addressList) {
        return InternetAddress.parse(addressList);
    }
}
