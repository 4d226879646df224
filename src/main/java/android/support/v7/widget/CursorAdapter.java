package android.support.v7.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor whose rows carry their id in the "_id" column. The ids are
 * stable, so the adapter can sit in a ConcatAdapter with shared stable ids.
 */
public abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Calls onContentChanged when the cursor's content changes.
     */
    public static final int FLAG_REGISTER_CONTENT_OBSERVER = 2;

    private final int flags;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };
    private Cursor cursor;

    public CursorAdapter(Context context, Cursor c, int flags) {
        this.flags = flags;
        setHasStableIds(true);
        swapCursor(c);
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(holder, cursor);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    /**
     * Puts in the new cursor and returns the old one, which is not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        if (old != null && (flags & FLAG_REGISTER_CONTENT_OBSERVER) != 0) {
            old.unregisterContentObserver(observer);
        }
        cursor = newCursor;
        if (newCursor != null && (flags & FLAG_REGISTER_CONTENT_OBSERVER) != 0) {
            newCursor.registerContentObserver(observer);
        }
        notifyDataSetChanged();
        return old;
    }

    /**
     * Called when the cursor's content changes, with FLAG_REGISTER_CONTENT_OBSERVER.
     */
    public void onContentChanged() {
    }
}
