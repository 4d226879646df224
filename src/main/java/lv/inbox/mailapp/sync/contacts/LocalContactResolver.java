/*
 * Only passes the account to ContactResolver; the subclass type selects the account's own
 * contacts.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;

/**
 * The account's own contacts, as the sync keeps them.
 */
public class LocalContactResolver extends ContactResolver {
    public LocalContactResolver(Account account) {
        super(account);
    }
}
