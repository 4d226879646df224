package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import lv.inbox.mailapp.dal.contact.ContactDataSource;

/**
 * Contact suggestions for the address fields. Items are handed out as Contact objects, because
 * the token fields take the picked item as their token.
 */
class AutoCompleteCursorAdapter extends SimpleCursorAdapter {

    private final ContactDataSource ds;

    public AutoCompleteCursorAdapter(ContactDataSource ds, Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.ds = ds;
    }

    @Override
    public Object getItem(int position) {
        Cursor cursor = (Cursor) super.getItem(position);
        return cursor == null ? null : ds.cursorToContact(cursor);
    }
}
