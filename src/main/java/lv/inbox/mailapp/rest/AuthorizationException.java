/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package lv.inbox.mailapp.rest;

/**
 * No access token could be had for an account.
 */
public class AuthorizationException extends Exception {

    public AuthorizationException(String message) {
        super(message);
    }
}
