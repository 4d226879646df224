/*
 * Answer of MailApiService.mailboxInfo. Nothing in this class writes its fields.
 */
package lv.inbox.mailapp.rest.model;

/**
 * The mailbox address of the logged-in user and whether it is a Plus mailbox.
 */
public class MailboxInfo {

    private String email;
    private boolean plus;

    public String getEmail() {
        return email;
    }

    public boolean isPlus() {
        return plus;
    }
}
