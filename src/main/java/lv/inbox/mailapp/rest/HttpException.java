/*
 * Checked, message-only exception; the status code is not kept as a field.
 */
package lv.inbox.mailapp.rest;

/**
 * A server call answered with an error status.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }
}
