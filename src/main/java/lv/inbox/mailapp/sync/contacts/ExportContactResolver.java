/*
 * Adds no behaviour of its own; the constructor only hands the account to ContactResolver.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;

/**
 * Reads contacts of any account, to copy them from.
 */
public class ExportContactResolver extends ContactResolver {
    public ExportContactResolver(Account account) {
        super(account);
    }
}
