/*
 * Answer of MailApiService.unsubscribe.
 */
package lv.inbox.mailapp.rest.model;

/**
 * Answer of an unsubscribe request.
 */
public class Unsubscribe {

    /**
     * success tells whether the request worked. url is as the server returns it.
     */
    public boolean success;
    public String url;
}
