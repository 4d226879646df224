/*
 * Answer of the folder search and uid fetch calls in MailApiService.
 */
package lv.inbox.mailapp.rest.model;

/**
 * A page of envelopes of one folder.
 */
public class MessageList {

    public Envelope[] messages;

    public Envelope[] getMessages() {
        // A missing array gives an empty one.
        return messages == null ? new Envelope[0] : messages;
    }
}
