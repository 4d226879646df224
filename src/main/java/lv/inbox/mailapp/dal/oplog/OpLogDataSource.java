/*
 * Each public change method turns its arguments into one payload string through OpLogHelper and
 * inserts a row tagged with the account name and an action code; failures starts at 0 from the
 * column default. The sync side reads rows back with getActions, deletes each with remove and
 * records retries with setFailures. All access goes through the content resolver at the oplog URI.
 */
package lv.inbox.mailapp.dal.oplog;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.util.AppConf;

/**
 * Queues the local changes of one account (move, delete, flag, purge) as oplog rows, which the
 * sync replays on the server in _id order.
 */
public class OpLogDataSource {

    /**
     * Resolver, account and URI are fixed at construction, so one instance serves exactly one
     * account.
     */
    private final ContentResolver contentResolver;
    private final Account account;
    private final Uri uri;

    public OpLogDataSource(Context context, Account account, AppConf appConf) {
        this.contentResolver = context.getContentResolver();
        this.account = account;
        this.uri = InboxContentUriResolver.getOpLogUri(appConf);
    }

    private void add(int action, String payload) {
        ContentValues values = new ContentValues();
        values.put(OpLogTable.COLUMN_ACCOUNT, account.name);
        values.put(OpLogTable.COLUMN_ACTION, action);
        values.put(OpLogTable.COLUMN_PAYLOAD, payload);
        // The URI returned by insert is discarded, so callers never learn the new row's id.
        contentResolver.insert(uri, values);
    }

    public void moveMessage(String fromFolder, String toFolder, long[] msguids) {
        add(OpLogHelper.ACTION_MOVE, OpLogHelper.createMoveAction(account.name, fromFolder, toFolder, msguids));
    }

    public void deleteMessagesByFolder(String folder, long[] msguids) {
        add(OpLogHelper.ACTION_DELETE, OpLogHelper.createDeleteAction(account.name, folder, msguids));
    }

    public void purgeAll(String folder) {
        add(OpLogHelper.ACTION_PURGE, OpLogHelper.createPurgeAction(account.name, folder));
    }

    /**
     * One flag entry per folder of the keys.
     */
    public void flagMessage(EnvelopeKey[] keys, int flag, boolean set) {
        // Example: keys (INBOX, 5), (Sent, 7), (INBOX, 9) give two rows: INBOX with [5, 9] first,
        // then Sent with [7]. An empty keys array queues nothing.
        for (Map.Entry<String, List<Long>> entry : getMessagesByFolder(keys).entrySet()) {
            add(OpLogHelper.ACTION_FLAG, OpLogHelper.createFlagAction(account.name, entry.getKey(), toArray(entry.getValue()), flag, set));
        }
    }

    /**
     * The msguids of the keys, grouped by folder in the order the folders first appear.
     */
    public Map<String, List<Long>> getMessagesByFolder(EnvelopeKey[] keys) {
        // LinkedHashMap keeps first-appearance order, so the per-folder rows are inserted, and get
        // their ids, in that order.
        Map<String, List<Long>> byFolder = new LinkedHashMap<>();
        for (EnvelopeKey key : keys) {
            List<Long> uids = byFolder.get(key.getFolder());
            if (uids == null) {
                uids = new ArrayList<>();
                byFolder.put(key.getFolder(), uids);
            }
            // A msguid given twice for one folder is added twice; nothing removes duplicates.
            uids.add(key.getMsguid());
        }
        return byFolder;
    }

    /**
     * Unboxes the list into the primitive array that the OpLogHelper payload builders take.
     */
    private static long[] toArray(List<Long> list) {
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * The queued actions of this account, oldest first.
     */
    public OpLogHelper.Action[] getActions() {
        // Only this account's rows are read. The name is bound as an argument, so it needs no
        // escaping.
        Cursor c = contentResolver.query(uri, OpLogTable.ALL_COLUMNS, OpLogTable.COLUMN_ACCOUNT + " = ?",
                new String[]{account.name}, OpLogTable.COLUMN_ID + " ASC");
        try {
            return OpLogHelper.cursorToArrayOfAction(c);
        } finally {
            // The return value is built before this finally runs, and the cursor is closed even if
            // parsing throws.
            c.close();
        }
    }

    /**
     * Drops an action once the server has it.
     */
    public void remove(long id) {
        contentResolver.delete(uri, OpLogTable.COLUMN_ID + " = ?", new String[]{Long.toString(id)});
    }

    /**
     * Overwrites the stored count with the given value rather than adding to it, so the caller
     * passes the new total.
     */
    public void setFailures(long id, int failures) {
        ContentValues values = new ContentValues();
        values.put(OpLogTable.COLUMN_FAILURES, failures);
        contentResolver.update(uri, values, OpLogTable.COLUMN_ID + " = ?", new String[]{Long.toString(id)});
    }

    public interface Factory {
        OpLogDataSource create(Account account);
    }
}
