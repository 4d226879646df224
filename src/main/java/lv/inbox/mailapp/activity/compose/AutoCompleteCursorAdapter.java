/*
 * Keeps SimpleCursorAdapter's row binding but hands items out as Contact objects through
 * ContactDataSource.cursorToContact. Its own Filter lets filtered cursors replace the adapter's
 * cursor and makes a picked contact leave empty text.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.database.Cursor;
import android.widget.Filter;
import android.widget.SimpleCursorAdapter;

import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.mailapp.rest.model.Contact;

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
        // super.getItem moves the cursor to the position, so cursorToContact reads that row; with
        // no cursor the result is null.
        return cursor == null ? null : ds.cursorToContact(cursor);
    }

    /**
     * Filters through the query provider like the cursor filter does, but takes the Contact
     * items: a picked contact becomes a token, so it leaves no text in the field.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A Contact becomes empty text; anything else gets the default conversion.
                return resultValue instanceof Contact ? "" : super.convertResultToString(resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Uses the filter query provider if one is set, and otherwise the current cursor.
                Cursor cursor = runQueryOnBackgroundThread(constraint);
                FilterResults results = new FilterResults();
                results.values = cursor;
                // A null cursor counts as zero results.
                results.count = cursor == null ? 0 : cursor.getCount();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null result keeps the current list, and the same cursor is not swapped in
                // again. changeCursor closes the cursor it replaces.
                if (results.values != null && results.values != getCursor()) {
                    changeCursor((Cursor) results.values);
                }
            }
        };
    }
}
