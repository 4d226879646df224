/*
 * Checked, so every LocalAddressBook caller must catch or declare it; built from a message or a
 * cause.
 */
package lv.inbox.mailapp.sync.contacts;

/**
 * A failure of the device's contact storage.
 */
public class LocalStorageException extends Exception {
    public LocalStorageException(String message) {
        super(message);
    }

    public LocalStorageException(Throwable cause) {
        super(cause);
    }
}
