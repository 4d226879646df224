/*
 * Picks the contact source for an account by permission, so callers always get a usable
 * ContactDataSource and need no permission check of their own.
 */
package lv.inbox.mailapp.dal.contact;

import android.accounts.Account;
import android.content.Context;

import lv.inbox.mailapp.util.AndroidUtils;

public class ContactHelper {

    /**
     * The contacts provider when READ_CONTACTS is granted, else a source that finds nothing.
     */
    public static ContactDataSource getContactProvider(Context context, Account account) {
        // The check runs on every call, so a permission granted later takes effect on the next
        // call.
        if (AndroidUtils.hasReadContactsPerm(context)) {
            return new ContactProviderDataSource(context, account);
        }
        return new NoopContactDataSource();
    }
}
