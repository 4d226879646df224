/*
 * Stand-in for the app's repackaged mail-address classes (javax.mail.inbox): a malformed address.
 * Unchecked, as the callers use it.
 */
package javax.mail.inbox;

public class AddressException extends RuntimeException {

    public AddressException(String message, Throwable cause) {
        super(message, cause);
    }
}
