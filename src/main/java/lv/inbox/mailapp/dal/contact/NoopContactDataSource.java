/*
 * Serves as a ContactDataSource that holds no contacts. It offers no autocomplete columns, returns
 * no search cursor, turns any cursor into an empty Contact, and ignores writes and expiry.
 */
package lv.inbox.mailapp.dal.contact;

import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import lv.inbox.mailapp.rest.model.Contact;

public class NoopContactDataSource implements ContactDataSource {

	@Override
	public String[] getAutocompleteUiBindings() {
		return new String[0];
	}

	@Override
	public Cursor findByNameOrEmail(String text) {
		// Callers get null instead of an empty cursor and must check for it.
		return null;
	}

	@Override
	public void addIfNotExists(Contact recipient) {

	}

	@Override
	public void clear() {

	}

	@Override
	public Contact cursorToContact(Cursor cur) {
		return new Contact();
	}

	@Override
	public void addAll(Contact[] contacts) throws RemoteException, OperationApplicationException {

	}

	@Override
	public boolean isExpired() {
		return false;
	}

	@Override
	public void expire() {

	}
}
