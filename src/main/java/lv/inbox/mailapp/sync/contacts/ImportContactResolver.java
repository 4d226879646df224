/*
 * Carries no code beyond passing the account to ContactResolver; the type alone marks the import
 * role.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;

/**
 * Copies contacts into the account; having no server id, they are uploaded as new.
 */
public class ImportContactResolver extends ContactResolver {
    public ImportContactResolver(Account account) {
        super(account);
    }
}
