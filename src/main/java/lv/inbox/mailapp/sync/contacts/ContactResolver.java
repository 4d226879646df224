/*
 * Holds only the account, set once through the subclass constructor and readable by subclasses.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;

/**
 * The account a DefaultLocalAddressBook writes into; the subclasses name what the book is for.
 */
public abstract class ContactResolver {
    protected final Account account;

    protected ContactResolver(Account account) {
        this.account = account;
    }
}
