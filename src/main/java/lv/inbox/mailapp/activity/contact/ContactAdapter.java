/*
 * Binds rows of an email-contacts cursor to list rows showing a display name, an address and a
 * checkbox, and keeps a multi-selection keyed by row id. A tap on a row or its checkbox toggles
 * that id in the selection set and then notifies an optional listener. A long press only notifies
 * the listener. Each toggle records the id's cursor position for getPositionById and calls
 * notifyDataSetChanged, so visible checkboxes are bound again. Every non-null cursor given to
 * swapCursor also rebuilds an alphabet indexer over the display name column, which backs the
 * fast-scroll sections.
 */
package lv.inbox.mailapp.activity.contact;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lv.inbox.mailapp.R;

public class ContactAdapter extends CursorAdapter implements SectionIndexer {

    private static final String TAG = ContactAdapter.class.getName();
    /**
     * Selected row ids from the Email._ID column, not positions. The set is kept across cursor
     * swaps, so a selection survives a reload as long as the same id comes back.
     */
    private Set<Long> mSelected = new HashSet<>();
    /**
     * The last position recorded for each toggled id. Only toggleSelection fills it, so an id that
     * was never toggled has no entry.
     */
    private Map<Long, Integer> idToPos = new HashMap<>();

    private AlphabetIndexer alphaIndexer;
    private int layoutResourceId;
    private Context context;

    public ContactAdapter(int aLayoutResourceId, Context context, final Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        layoutResourceId = aLayoutResourceId;
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The context is cast to Activity to reach its inflater, so the adapter must be built with
        // an Activity context. The holder caches the child views so bindView needs no repeated
        // findViewById.
        View row = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
        ContactHolder holder = new ContactHolder();
        holder.checkbox = row.findViewById(R.id.contact_selected);
        holder.displayName = row.findViewById(R.id.display_name_text);
        holder.email = row.findViewById(R.id.email_address_text);
        holder.parent = parent;
        row.setTag(holder);
        return row;
    }

    @Override
    public void bindView(final View row, Context context, final Cursor cursor) {
        final ContactHolder holder = (ContactHolder) row.getTag();
        final String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        holder.displayName.setText(displayName);
        final String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
        holder.email.setText(email);

        // Row views are recycled, so the listeners are set again on every bind, and the id and
        // position they capture belong to the row bound now.
        final long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
        int pos = cursor.getPosition();
        row.setOnLongClickListener(view -> {
            if (itemCheckListener != null) {
                itemCheckListener.onItemLongClicked(id, pos);
            }
            return true;
        });
        row.setOnClickListener(view -> {
            toggleSelection(id, pos);
            if (itemCheckListener != null) {
                itemCheckListener.onItemChecked(id);
            }
        });

        // The checkbox state comes from the selection set on each bind, which is why selectView
        // forces a rebind with notifyDataSetChanged.
        holder.checkbox.setChecked(mSelected.contains(id));
        holder.checkbox.setOnClickListener(view -> {
            toggleSelection(id, pos);
            if (itemCheckListener != null) {
                itemCheckListener.onItemChecked(id);
            }
        });
    }

    public class ContactHolder {
        public TextView displayName;
        public TextView email;
        public CheckBox checkbox;
        public ViewGroup parent;

        private ContactHolder() {
        }
    }

    public interface ItemCheckListener {
        void onItemChecked(long id);

        void onItemLongClicked(long id, int pos);
    }

    public int getPositionById(long id) {
        return idToPos.get(id);
    }

    private ItemCheckListener itemCheckListener;

    public void setItemCheckListener(ItemCheckListener icl) {
        this.itemCheckListener = icl;
    }

    /**
     * Example: toggling id 42 at position 3 stores 42 to 3, then adds 42 if it was absent or
     * removes it if it was present.
     */
    public void toggleSelection(long id, int position) {
        idToPos.put(id, position);
        selectView(id, !mSelected.contains(id));

    }

    public void selectView(long id, boolean set) {
        if (set)
            mSelected.add(id);
        else
            mSelected.remove(id);

        this.notifyDataSetChanged();
    }

    public void removeSelection() {
        mSelected.clear();
        this.notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelected.size();
    }

    public Set<Long> getSelectedIds() {
        // Returns the live set itself, so callers see later toggles and clears.
        return mSelected;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        if (c != null) {
            // AlphabetIndexer expects the cursor sorted by the display name column. The indexer is
            // replaced only for non-null cursors.
            alphaIndexer = new AlphabetIndexer(c,
                    c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME),
                    " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
        }
        return super.swapCursor(c);
    }

    @Override
    public int getPositionForSection(int section) {
        return alphaIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return alphaIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        // Null until the first non-null cursor has been swapped in.
        return alphaIndexer == null ? null : alphaIndexer.getSections();
    }
}
