/*
 * Contract for one account's contact store. A Factory makes one source per account; compose
 * queries it by typed text and turns cursor rows back into contacts; new recipients and fetched
 * lists are written into it.
 */
package lv.inbox.mailapp.dal.contact;

import android.accounts.Account;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import lv.inbox.mailapp.rest.model.Contact;

/**
 * Contact lookup of one account, for recipient autocompletion in compose.
 */
public interface ContactDataSource {

    /**
     * The cursor columns the suggestion rows show.
     */
    String[] getAutocompleteUiBindings();

    Cursor findByNameOrEmail(String text);

    void addIfNotExists(Contact recipient);

    void clear();

    Contact cursorToContact(Cursor cursor);

    void addAll(Contact[] contacts) throws RemoteException, OperationApplicationException;

    boolean isExpired();

    void expire();

    interface Factory {
        ContactDataSource create(Account account);
    }
}
