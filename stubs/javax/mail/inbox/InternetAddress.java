/*
 * Stand-in for the app's repackaged mail-address classes (javax.mail.inbox): an RFC 822 address,
 * parsed and encoded by com.sun.mail:android-mail's javax.mail.internet.InternetAddress.
 */
package javax.mail.inbox;

import java.io.UnsupportedEncodingException;

public class InternetAddress extends Address {

    public InternetAddress() {
    }

    /**
     * Parses one address such as "Name <a@b.example>".
     */
    public InternetAddress(String address) {
        this(parseOne(address));
    }

    public InternetAddress(String address, String personal) {
        super(address, personal);
    }

    private InternetAddress(javax.mail.internet.InternetAddress parsed) {
        super(parsed.getAddress(), parsed.getPersonal());
    }

    private static javax.mail.internet.InternetAddress parseOne(String address) {
        try {
            return new javax.mail.internet.InternetAddress(address);
        } catch (javax.mail.internet.AddressException e) {
            throw new AddressException(e.getMessage(), e);
        }
    }

    private javax.mail.internet.InternetAddress toMail() {
        try {
            return new javax.mail.internet.InternetAddress(getAddress(), getPersonal(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AddressException(e.getMessage(), e);
        }
    }

    @Override
    public String toEncodedString() {
        return toMail().toString();
    }

    public String toUnicodeString() {
        return toMail().toUnicodeString();
    }

    /**
     * A comma-separated list; encoded personal names come back decoded.
     */
    public static InternetAddress[] parse(String addressList) {
        try {
            javax.mail.internet.InternetAddress[] parsed = javax.mail.internet.InternetAddress.parse(addressList);
            InternetAddress[] result = new InternetAddress[parsed.length];
            for (int i = 0; i < parsed.length; i++) {
                result[i] = new InternetAddress(parsed[i]);
            }
            return result;
        } catch (javax.mail.internet.AddressException e) {
            throw new AddressException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return toUnicodeString();
    }
}
