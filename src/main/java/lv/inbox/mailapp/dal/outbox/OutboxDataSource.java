/*
 * Wraps the content provider table of queued outgoing messages. Every call goes through the
 * ContentResolver against one outbox Uri, resolved once from AppConf in the constructor. Each
 * write (insert, update, delete) is followed by notifyChange on that Uri, so observers such as the
 * CursorLoader built here reload. The query methods hand back open cursors for the caller to
 * close, while size and findById close their own.
 */
package lv.inbox.mailapp.dal.outbox;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.google.gson.Gson;

import java.util.Date;

import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.util.AppConf;

/**
 * DB helper for managing outbox (queued messages for delayed delivery)
 */
public class OutboxDataSource {

    private final Context context;
    private final ContentResolver contentResolver;
    private final AppConf appConf;
    private final Uri uri;

    public OutboxDataSource(final Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.appConf = new AppConf(context);
        this.uri = InboxContentUriResolver.getOutboxUri(appConf);
    }

    public void add(final OutboxItem outboxItem) {
        contentResolver.insert(uri, outboxItem.toContentValues());
        contentResolver.notifyChange(uri, null);
    }

    public Cursor getCursorBy(Account account) {
        // Matches the "account" column that OutboxItem.toContentValues fills with the account
        // name.
        return contentResolver.query(uri, OutboxTable.ALL_COLUMNS, "account = ?", new String[] {account.name}, "last_try_datetime DESC");
    }

    public Cursor getCursorAll() {
        return contentResolver.query(uri, OutboxTable.ALL_COLUMNS, null, null, "last_try_datetime DESC");
    }

    public CursorLoader getCursorLoader() {
        return new CursorLoader(this.context, uri, OutboxTable.ALL_COLUMNS, null, null, "last_try_datetime DESC");
    }

    /**
     *
     * @return Cursor of queued messages with send date <= current date and having tries_count <= 10
     */
    public Cursor queryQueued() {
        long currentTime = new Date().getTime();
        // send_on holds epoch milliseconds, so an item with send_on 1000 is skipped while the
        // current time is 999. A row drops out once its tries_count reaches 11.
        return contentResolver.query(uri, OutboxTable.ALL_COLUMNS, "send_on <= ? AND tries_count <= 10", new String[] {Long.toString(currentTime)}, "last_try_datetime DESC");
    }

    public void updateStatus(long id, int status, int triesCount, String lastError) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);
        // A zero or negative count leaves the stored tries_count unchanged, and a null lastError
        // keeps the previous error, so callers can change only the status.
        if(triesCount > 0)
            contentValues.put("tries_count", triesCount);
        if(lastError != null)
            contentValues.put("last_error", lastError);
        String[] selectionArgs = {Long.toString(id)};
        contentResolver.update(uri, contentValues, "_id = ?", selectionArgs);
        contentResolver.notifyChange(uri, null);
    }

    public void deleteByAccount(final String accountName) {
        String[] selectionArgs = {accountName};
        contentResolver.delete(uri, "account = ?", selectionArgs);
        contentResolver.notifyChange(uri, null);
    }

    /**
     * Deletes queued messages by their _ids
     * @param ids Array of _ids to delete
     */
    public void delete(long[] ids) {
        // One delete runs per id, followed by a single notification after all of them; an empty
        // array still triggers notifyChange.
        for(long id : ids) {
            contentResolver.delete(uri, "_id = ?", new String[] {Long.toString(id)});
        }
        contentResolver.notifyChange(uri, null);
    }

    private String[] longArrToStringArr(long[] input) {
        String[] result = new String[input.length];
        for(int i = 0; i < input.length; i++) {
            result[i] = Long.toString(input[i]);
        }
        return result;
    }

    public int size(Account account) {
        // Only _id is projected, since the row count is all that is needed.
        Cursor cursor = contentResolver.query(uri, new String[] {"_id"}, "account = ?", new String[]{account.name}, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public OutboxItem findById(long id) {
        Cursor cursor = contentResolver.query(uri, OutboxTable.ALL_COLUMNS, "_id = ? ", new String[] {Long.toString(id)}, null);
        try {
            // The cursor is closed in finally once the item is built, so the returned OutboxItem
            // must not read from it afterwards.
            cursor.moveToFirst();
            return OutboxHelper.cursorToItem(cursor, new Gson());
        } finally {
            cursor.close();
        }
    }

}
