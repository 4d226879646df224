/*
 * Keeps a one-time true/false flag per account in private shared preferences: isInitialized reads
 * it and initialize sets it to true.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the first import of the phone's other contacts was done for the account.
 */
public class ContactImporterInit {
    private static final String PREFS = "contact_importer_init";
    private final SharedPreferences prefs;
    private final Account account;

    public ContactImporterInit(Context context, Account account) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.account = account;
    }

    public boolean isInitialized() {
        // The key is the account name, so an account with no entry, such as a new one, reads as
        // false.
        return prefs.getBoolean(account.name, false);
    }

    public void initialize() {
        // apply writes to disk in the background, but an isInitialized call right after already
        // sees true.
        prefs.edit().putBoolean(account.name, true).apply();
    }
}
