/*
 * Reads and writes message envelope rows for one account through a ContentResolver, always
 * addressing the envelope list (or save/update) URI that InboxContentUriResolver derives from
 * AppConf. Most selections are scoped by the account name given at construction plus a folder,
 * while the row-id based lookups match on _id alone. Array readers copy one cursor column into a
 * sized array and close the cursor in finally; loader and cursor getters hand the open result to
 * the caller. Several writers call notifyChange on the envelope list URI when rows changed so
 * observing loaders reload. Per-folder sync markers (highestmodseq, uidvalidity) live in
 * SharedPreferences, and msguid sets travel to the provider as Parcel-marshalled bytes.
 */
package lv.inbox.mailapp.dal.envelope;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;

import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.rest.model.FolderDelta;
import lv.inbox.mailapp.rest.model.FolderState;
import lv.inbox.mailapp.rest.model.MsgUIDSet;
import lv.inbox.mailapp.util.AppConf;

public class EnvelopeDataSource {

    /**
     * Used only as the SharedPreferences file name in getPrefs, so renaming it orphans every
     * stored folder state.
     */
    private static final String TAG = "lv.inbox.mailapp.dal.envelope.EnvelopeDataSource";

    private ContentResolver contentResolver;

    private Context context;

    private AppConf appConf;

    /**
     * Matched against the "account" column in selections, sent as "authAccount" on inserts, and
     * prefixed to preference keys; resetState builds an instance with an empty name just to reach
     * the preference file.
     */
    private String accountName;

    /**
     * Resolves the ContentResolver and AppConf once; every URI below is recomputed from appConf on
     * each call.
     */
    public EnvelopeDataSource(Context c, String accountName) {
        this.context = c;
        this.accountName = accountName;
        contentResolver = c.getContentResolver();
        appConf = new AppConf(context);
    }

    /**
     * Returns msguids of every row in the folder regardless of state or flags, in the provider's
     * default order since no sort is given. On an empty result moveToFirst leaves isAfterLast
     * true, so the loop is skipped and a zero-length array comes back.
     */
    public long[] getAllMsguidsInFolder(String folder) {

        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{"msguid"},
                "(account = ? AND folder = ?)",
                new String[]{accountName, folder},
                null
        );
        try {
            long[] r = new long[c.getCount()];
            c.moveToFirst();
            int i = 0;
            while (!c.isAfterLast()) {
                r[i] = c.getLong(0);
                c.moveToNext();
                i++;
            }
            return r;
        } finally {
            if (c != null) c.close();
        }

    }

    /**
     * Selects rows whose flag bit 1 is set; "(flags & 1)" is truthy for any nonzero result. Each
     * key pairs the stored msguid with the folder argument, not a folder read from the row.
     */
    public EnvelopeKey[] getAllUnreadEnvelopeKeysInFolder(String folder) {

        // Fetch
        String query = "(account = ? AND folder = ?)"
                + " AND "
                + "( (flags & 1) ) ";

        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{
                        "msguid",
                },
                query,
                new String[]{
                        accountName,
                        folder,
                },
                null
        );
        try {
            EnvelopeKey[] r = new EnvelopeKey[c.getCount()];
            c.moveToFirst();
            int i = 0;
            while (!c.isAfterLast()) {
                r[i] = EnvelopeKey.create(c.getLong(0), folder);
                c.moveToNext();
                i++;
            }
            return r;
        } finally {
            if (c != null) c.close();
        }

    }

    /**
     * Returns local _id values, not msguids, for rows that either have flag bit 1 set or are still
     * in STATE_EMPTY, so not-yet-filled placeholders are included alongside flagged rows.
     */
    public long[] getUnreadRowIdsInFolder(String folder) {

        // Fetch
        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{
                        "_id",
                },
                "account = ?"
                        + " AND "
                        + "folder = ?"
                        + " AND "
                        + "((flags & 1) = 1"
                        + " OR state = ?) ",
                new String[]{
                        accountName,
                        folder,
                        Integer.toString(EnvelopeTable.STATE_EMPTY),
                },
                null
        );
        try {


            long[] r = new long[c.getCount()];
            c.moveToFirst();
            int i = 0;
            while (!c.isAfterLast()) {
                r[i] = c.getLong(0);
                c.moveToNext();
                i++;
            }
            return r;
        } finally {
            if (c != null) c.close();
        }

    }


    /**
     * Spans all folders of the account and keeps only filled rows whose flags contain every bit of
     * the flag mask; for flag 4 the clause reads "(flags & 4) = 4". Placeholder order must match
     * argument order: account, state, then the search text twice for the efrom and esubject LIKE
     * tests. With query null the search clause and args1 are both left out.
     */
    public CursorLoader getCursorLoaderForEnvelopesInTrash(int flag, String query) {
        String queryJoinedMD = "account = ? AND state = ? AND (flags & " + flag + ") = " + flag + " ";
        String[] whereArgs = {accountName, Integer.toString(EnvelopeTable.STATE_FILLED)};

        String[] args1 = {query, query};

        // Appending the LIKE clause and its two arguments together keeps the "?" count equal to
        // whereArgs length; adding one without the other makes the provider reject the bind.
        if (query != null) {
            queryJoinedMD += " AND (efrom LIKE '%' || ? || '%' OR esubject LIKE '%' || ? || '%')";
            List<String> fullqueries = new LinkedList<>();
            fullqueries.addAll(Arrays.asList(whereArgs));
            fullqueries.addAll(Arrays.asList(args1));
            whereArgs = fullqueries.toArray(new String[0]);
        }


        // Newest first by received time, with msguid breaking ties between messages received at
        // the same second.
        return new CursorLoader(context,
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                queryJoinedMD,
                whereArgs,
                "recievedUnixTime DESC, msguid DESC"
        );
    }

    /**
     * Like the trash loader but restricted to one folder and searching eto as well, so the search
     * text is bound three times after account, folder and state.
     */
    public CursorLoader getCursorLoaderForEnvelopesByFolderFlagAndQuery(String folder, int envelopeFlag, String query) {
        String queryJoinedMD = "account = ? AND folder = ? AND state = ? AND (flags & " + envelopeFlag + ") = " + envelopeFlag + " ";
        String[] whereArgs = {accountName, folder, Integer.toString(EnvelopeTable.STATE_FILLED)};

        String[] args1 = {query, query, query};

        if (query != null) {
            queryJoinedMD += " AND (efrom LIKE '%' || ? || '%' OR esubject LIKE '%' || ? || '%' OR eto LIKE '%' || ? || '%')";
            List<String> fullqueries = new LinkedList<>();
            fullqueries.addAll(Arrays.asList(whereArgs));
            fullqueries.addAll(Arrays.asList(args1));
            whereArgs = fullqueries.toArray(new String[fullqueries.size()]);
        }


        return new CursorLoader(context,
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                queryJoinedMD,
                whereArgs,
                "recievedUnixTime DESC, msguid DESC"
        );
    }

    /**
     * Synchronous twin of the loader above with the same selection and argument order; the caller
     * owns and must close the returned cursor.
     */
    public Cursor getCursorForEnvelopesByFolderFlagAndQuery(String folder, int envelopeFlag, @Nullable String query) {
        String queryJoinedMD = "account = ? AND folder = ? AND state = ? AND (flags & " + envelopeFlag + ") = " + envelopeFlag + " ";
        String[] whereArgs = {accountName, folder, Integer.toString(EnvelopeTable.STATE_FILLED)};

        if (query != null) {
            String[] args1 = {query, query, query};

            queryJoinedMD += " AND (efrom LIKE '%' || ? || '%' OR esubject LIKE '%' || ? || '%' OR eto LIKE '%' || ? || '%')";
            List<String> fullqueries = new LinkedList<>();
            fullqueries.addAll(Arrays.asList(whereArgs));
            fullqueries.addAll(Arrays.asList(args1));
            whereArgs = fullqueries.toArray(new String[fullqueries.size()]);
        }


        return contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                queryJoinedMD,
                whereArgs,
                "recievedUnixTime DESC, msguid DESC"
        );
    }

    /**
     * Counts rows of any state, so a folder holding only empty placeholders is not reported as
     * empty. The sort order has no effect on the count.
     */
    public boolean isEmpty(String folder) {
        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "account = ? AND folder = ?",
                new String[]{accountName, folder},
                "_id DESC"
        );
        try {
            return c.getCount() == 0;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Hands the whole uid set to the provider as one blob in a single-element bulk insert; the
     * provider's return value is passed back as is. The key here is "authAccount", not the
     * "account" column used in selections.
     */
    public int saveMsgUIDSet(String folder, MsgUIDSet msgUIDSet) {
        long[] msguids = msgUIDSet.getMsguids();
        // reverse swaps elements in place, so the array returned by getMsguids is itself reordered
        // before serializing.
        msguids = reverse(msguids);

        ContentValues contentValues = new ContentValues();
        contentValues.put("authAccount", accountName);
        contentValues.put("folder", folder);
        contentValues.put("msg_uid_set", serialize(msguids));

        // Delegate save
        return contentResolver.bulkInsert(
                InboxContentUriResolver.getEnvelopeSaveMsgUidsUri(appConf),
                new ContentValues[]{contentValues}
        );
    }

    /**
     * Writes the element count, then Parcel's long-array encoding, which carries its own length;
     * unserialize must read in exactly this order. An empty array yields the count 0 followed by
     * an empty array.
     */
    public static byte[] serialize(long[] msguids) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(msguids.length);
            parcel.writeLongArray(msguids);
            return parcel.marshall();
        } finally {
            // Recycling returns the Parcel to its pool; the marshalled byte array is a separate
            // copy and stays valid.
            parcel.recycle();
        }
    }

    /**
     * Mirror of serialize: the leading int sizes the target array, and readLongArray then checks
     * its own stored length against that size, so bytes not produced by serialize fail here.
     * setDataPosition(0) is needed because unmarshall leaves the read position at the end.
     */
    public static long[] unserialize(byte[] data) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            long[] msguids = new long[parcel.readInt()];
            parcel.readLongArray(msguids);
            return msguids;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Swaps from both ends toward the middle: [1,2,3,4,5] swaps at i=0 and i=1 to give
     * [5,4,3,2,1], leaving the odd middle element untouched. Zero or one element returns the array
     * unchanged.
     */
    private long[] reverse(long[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            long temp = array[i];
            array[i] = array[array.length - 1 - i];
            array[array.length - 1 - i] = temp;
        }
        return array;
    }

    /**
     * Builds one ContentValues per envelope carrying its serialized form plus this account, and
     * sends all of them in a single bulkInsert to the update URI; the result is the provider's
     * count.
     */
    public int saveEnvelopes(Envelope[] envelopes) {
        ContentValues[] contentValues = new ContentValues[envelopes.length];

        // Combine envelopes
        for (int i = 0, l = contentValues.length; i < l; i++) {
            ContentValues cv = new ContentValues();
            cv.put("envelope", envelopes[i].serialize());
            cv.put("authAccount", this.accountName);
            contentValues[i] = cv;
        }

        // Delegate save
        return contentResolver.bulkInsert(
                InboxContentUriResolver.getEnvelopesUpdateUri(appConf),
                contentValues
        );
    }

    /**
     * Issues one delete per row id, each also requiring this account, and notifies observers once
     * at the end instead of per row. An empty array returns 0 without notifying.
     */
    public int deleteByRowids(long[] rowids) {
        int count = 0;
        for (long rowid : rowids) {
            count += contentResolver.delete(
                    InboxContentUriResolver.getEnvelopeListUri(appConf),
                    "account = ? AND _id = ?",
                    new String[]{accountName, Long.toString(rowid)}
            );
        }
        if (count > 0) notifyChange();
        return count;
    }

    public void notifyChange() {
        contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);
    }

    /**
     * Single-row delete that, unlike deleteByRowids, does not call notifyChange; callers wanting
     * list refreshes must call notifyChange themselves.
     */
    public int deleteRowById(final long rowid) {
        return contentResolver.delete(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                "account = ? AND _id = ?",
                new String[]{accountName, Long.toString(rowid)}
        );
    }

    /**
     * Deletes by server msguid within one folder of this account, one statement per msguid;
     * msguids with no stored row add 0 to the count.
     */
    public int deleteByMsgUids(String folder, long[] msguids) {

        int count = 0;
        for (long msguid : msguids) {
            count += contentResolver.delete(
                    InboxContentUriResolver.getEnvelopeListUri(appConf),
                    "account = ? AND folder = ? AND msguid = ?",
                    new String[]{accountName, folder, Long.toString(msguid)}
            );
        }

        if (count > 0)
            contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);

        return count;

    }

    /**
     * Overwrites the whole flags column with the bits parsed from each change's flag string, so
     * local bits not present in that string are cleared. Changes for msguids not stored locally
     * match no row and add nothing.
     */
    public int applyFlagChanges(String folder, FolderDelta.Delta.FlagChange[] flagChanges) {
        int count = 0;

        for (FolderDelta.Delta.FlagChange fc : flagChanges) {
            int flags = Envelope.stringFlagToBitFlag(fc.flags);
            long msguid = fc.msguid;

            ContentValues cv = new ContentValues();
            cv.put("flags", flags);
            count += contentResolver.update(
                    InboxContentUriResolver.getEnvelopeListUri(appConf),
                    cv,
                    "account = ? AND folder = ? AND msguid = ? ",
                    new String[]{accountName, folder, Long.toString(msguid)}
            );
        }

        if (count > 0)
            contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);

        return count;
    }


    /**
     * Caller must close the returned cursor; rows come newest _id first, same order as
     * idsForState.
     */
    public Cursor idsForStateCursor(String folder, int state) {
        return contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{
                        "_id",
                },
                "account = ? AND folder = ? AND state = ?",
                new String[]{accountName, folder, Integer.toString(state)},
                "_id DESC"
        );
    }

    /**
     * Array form of idsForStateCursor, holding _id values in descending order.
     */
    public long[] idsForState(String folder, int state) {
        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{
                        "_id",
                },
                "account = ? AND folder = ? AND state = ?",
                new String[]{accountName, folder, Integer.toString(state)},
                "_id DESC"
        );

        try {
            long[] r = new long[c.getCount()];
            c.moveToFirst();
            int i = 0;
            while (!c.isAfterLast()) {
                r[i] = c.getLong(0);
                c.moveToNext();
                i++;
            }
            return r;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Binds each id as its own placeholder, so three ids give the selection "_id in (?,?,?)".
     * Matching is by _id only, without the account constraint. The early return avoids building
     * the invalid "()" list and skips notifying.
     */
    public int setEnvelopeState(long[] messageids, int state) {
        if (messageids.length == 0) {
            return 0;
        }

        ContentValues values = new ContentValues();
        values.put("state", state);

        String[] args = new String[messageids.length];
        StringBuilder query = new StringBuilder().append("(");

        for (int i = 0; i < messageids.length; i++) {
            args[i] = Long.toString(messageids[i]);
            query.append("?,");
        }

        // Removes the trailing comma left by the loop, turning "(?,?,?," into "(?,?,?)".
        query.deleteCharAt(query.length() - 1).append(")");

        int changed = contentResolver.update(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                values,
                "_id in " + query.toString(),
                args
        );

        if (changed > 0) {
            contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);
        }
        return changed;
    }

    /**
     * Single-id variant; notifies observers only when the update touched a row.
     */
    public int setEnvelopeState(long messageid, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);

        int changed = contentResolver.update(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                values,
                "_id = ? ",
                new String[]{Long.toString(messageid)}
        );

        if (changed > 0) {
            contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);
        }
        return changed;
    }

    /**
     * Collects the msguids named by the delta's flag changes that have no local row in the folder,
     * running one exists query per change. The result carries the delta's folder state, so the
     * caller can fetch those messages and record the state with them.
     */
    public MsgUIDSet getNewMsgUidSet(String folder, FolderDelta folderDelta) {
        long msguid;
        ArrayList<Long> msguidsToFetch = new ArrayList<>();
        FolderDelta.Delta.FlagChange[] flagChanges = folderDelta.getFlagChanges();
        for (FolderDelta.Delta.FlagChange flagChange : flagChanges) {
            msguid = flagChange.msguid;
            if (!exists(folder, msguid)) {
                msguidsToFetch.add(msguid);
            }
        }
        long[] arr = new long[msguidsToFetch.size()];
        for (int i = 0, l = arr.length; i < l; i++) {
            arr[i] = msguidsToFetch.get(i);
        }
        return new MsgUIDSet(arr, folderDelta.getState());
    }

    /**
     * Picks up to count placeholders still in STATE_EMPTY, highest _id first. The LIMIT is
     * appended to the sort-order string, so the provider must pass that text straight into its
     * ORDER BY; count 5 gives "_id DESC LIMIT 5".
     */
    public long[] getEmptyMsgUids(String folder, int count) {
        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{
                        "msguid",
                },
                "account = ? AND folder = ? AND state = ?",
                new String[]{accountName, folder, Integer.toString(EnvelopeTable.STATE_EMPTY)},
                "_id DESC LIMIT " + count
        );
        try {
            long[] arr = new long[c.getCount()];
            c.moveToFirst();
            int i = 0;
            while (!c.isAfterLast()) {
                arr[i] = c.getLong(0);
                c.moveToNext();
                i++;
            }
            return arr;
        } finally {
            c.close();
        }
    }

    /**
     * Only the row count matters; the projected flags column is never read.
     */
    public boolean exists(String folder, long msguid) {
        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{
                        "flags",
                },
                "account = ? AND folder = ? AND msguid = ? ",
                new String[]{accountName, folder, Long.toString(msguid)},
                null
        );
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /**
     * Keys are account name + folder + suffix, so account "a" and folder "INBOX" give
     * "aINBOXhighestmodseq". Each value is committed synchronously in its own edit, so a failure
     * between them can leave only highestmodseq written.
     */
    public void saveState(String folder, FolderState state) {

        getPrefs().edit().putLong(this.accountName + folder + "highestmodseq", state.highestmodseq).commit();
        getPrefs().edit().putLong(this.accountName + folder + "uidvalidity", state.uidvalidity).commit();
    }

    /**
     * Removes both keys that saveState writes, after which getState returns null for the folder.
     */
    public void removeState(String folder) {
        getPrefs().edit().remove(this.accountName + folder + "highestmodseq").commit();
        getPrefs().edit().remove(this.accountName + folder + "uidvalidity").commit();
    }

    /**
     * A missing key reads as -1. Null is returned only when both are missing; if just one exists,
     * the FolderState carries -1 for the other.
     */
    public FolderState getState(String folder) {
        long latestModseq = getPrefs().getLong(this.accountName + folder + "highestmodseq", -1);
        long uidValidity = getPrefs().getLong(this.accountName + folder + "uidvalidity", -1);

        if ((uidValidity == -1 && latestModseq == -1)) {
            return null;
        }
        return new FolderState(latestModseq, uidValidity);
    }

    /**
     * MODE_MULTI_PROCESS asks the platform to reload the file when another process has changed it.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(TAG, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
    }

    /**
     * For an empty result a fresh cursor reports isAfterLast as true, so this check separates "no
     * row" (null) from a hit before moving to the first row. The lookup ignores the account.
     */
    public Envelope getEnvelopeByRowId(long rowid) {
        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id =?",
                new String[]{Long.toString(rowid)},
                null);
        if (c != null && !c.isAfterLast()) {
            try {
                c.moveToFirst();
                return EnvelopeHelper.cursorToEnvelope(c, appConf);
            } finally {
                c.close();
            }
        } else {
            if (c != null) c.close();
            return null;
        }
    }

    /**
     * Loader over the one row with this _id; the cursor it yields is empty when no such row
     * exists.
     */
    public CursorLoader getEnvelopeCursorLoaderByRowId(long rowid) {
        return new CursorLoader(
                context,
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id =?",
                new String[]{Long.toString(rowid)},
                null
        );
    }

    /**
     * Row ids are written into the SQL as numeric literals rather than bound, hence the empty
     * argument array. The result follows the provider's row order, not the input order, and ids
     * with no row are simply absent, so the array can be shorter than rowIds.
     */
    public EnvelopeKey[] getEnvelopeKeysByRowIds(long[] rowIds) {
        if (rowIds.length == 0) {
            return new EnvelopeKey[0];
        }

        EnvelopeKey[] keys;

        StringBuilder query = new StringBuilder().append("(");

        for (int i = 0; i < rowIds.length; i++) {
            query.append(rowIds[i]);
            query.append(",");
        }

        query.deleteCharAt(query.length() - 1).append(")");

        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{
                        "folder",
                        "msguid",
                },
                "_id IN " + query.toString(),
                new String[0],
                null
        );

        if (c == null) {
            return new EnvelopeKey[0];
        }

        try {
            int count = c.getCount();
            keys = new EnvelopeKey[count];
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                // Projection order is folder then msguid, so column 1 is the msguid and column 0
                // the folder.
                keys[i] = EnvelopeKey.create(c.getLong(1), c.getString(0));
                c.moveToNext();
            }
        } finally {
            c.close();
        }
        return keys;
    }

    /**
     * Same IN-list construction as getEnvelopeKeysByRowIds, but converts each full row through
     * EnvelopeHelper; unknown ids are dropped and order follows the provider.
     */
    public Envelope[] getEnvelopesByRowIds(long[] rowIds) {
        if (rowIds.length == 0) {
            return new Envelope[0];
        }

        Envelope[] envelopes;

        StringBuilder query = new StringBuilder().append("(");

        for (int i = 0; i < rowIds.length; i++) {
            query.append(rowIds[i]);
            query.append(",");
        }

        query.deleteCharAt(query.length() - 1).append(")");

        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id IN " + query.toString(),
                new String[0],
                null
        );

        if (c == null) {
            return new Envelope[0];
        }

        try {
            int count = c.getCount();
            envelopes = new Envelope[count];
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                envelopes[i] = EnvelopeHelper.cursorToEnvelope(c, appConf);
                c.moveToNext();
            }
        } finally {
            c.close();
        }
        return envelopes;
    }


    /**
     * An empty input returns that same array instance instead of a new one.
     */
    public long[] getMsgUidsByRowIds(long[] rowIds) {
        if (rowIds.length == 0) {
            return rowIds;
        }

        long[] msguids;

        StringBuilder query = new StringBuilder().append("(");

        for (int i = 0; i < rowIds.length; i++) {
            query.append(rowIds[i]);
            query.append(",");
        }

        query.deleteCharAt(query.length() - 1).append(")");

        // Unlike its two sibling lookups, this method has no null check on the cursor before
        // reading from it.
        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{
                        "msguid",
                },
                "_id IN " + query.toString(),
                new String[0],
                null
        );

        try {
            int count = c.getCount();
            msguids = new long[count];
            c.moveToFirst();
            for (int i = 0; i < count; i++) {
                msguids[i] = c.getLong(0);
                c.moveToNext();
            }
        } finally {
            c.close();
        }
        return msguids;
    }

    /**
     * @param flag a envelope flag (e.g. SEEN, FLAGGED, DELETED)
     */
    public int removeFlag(long[] rowIds, int flag) {
        int count = 0;
        int flags;
        for (long rowid : rowIds) {
            flags = getFlagByRowId(rowid) & ~flag;
            ContentValues cv = new ContentValues();
            cv.put("flags", flags);
            count += contentResolver.update(
                    InboxContentUriResolver.getEnvelopeListUri(appConf),
                    cv,
                    "_id =?",
                    new String[]{Long.toString(rowid)}
            );
        }
        if (count > 0) {
            contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);
        }
        return count;
    }

    /**
     * @param flag a envelope flag (e.g. SEEN, FLAGGED, DELETED)
     */
    public int addFlag(long[] rowIds, int flag) {
        int count = 0;
        int flags;
        for (long rowid : rowIds) {
            flags = getFlagByRowId(rowid) | flag;
            ContentValues cv = new ContentValues();
            cv.put("flags", flags);
            count += contentResolver.update(
                    InboxContentUriResolver.getEnvelopeListUri(appConf),
                    cv,
                    "_id =?",
                    new String[]{Long.toString(rowid)}
            );
        }
        if (count > 0) {
            contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);
        }
        return count;
    }

    /**
     * Returns 0 when no row has this _id, which callers cannot tell apart from a row with no flags
     * set.
     */
    public int getFlagByRowId(long rowid) {
        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{
                        "flags",
                },
                "_id =?",
                new String[]{Long.toString(rowid)},
                null
        );
        try {
            c.moveToFirst();
            if (c.getCount() < 1) {
                return 0;
            }
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /**
     * Looks the row up by account, the envelope's folder and its msguid, returning the _id of the
     * first match; the row is expected to exist.
     */
    public long getRowIdByEnvelope(Envelope env) {
        Cursor c = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{
                        "_id",
                },
                "account = ? AND folder = ? AND msguid =? ",
                new String[]{accountName, env.getFolder(), Long.toString(env.getMsguid())},
                null
        );
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /**
     * Same selection as getEnvelopeCursorLoaderByRowId.
     */
    public CursorLoader getSingleEnvelopeCursorLoader(long envelopeid) {
        return new CursorLoader(context,
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id = ?",
                new String[]{Long.toString(envelopeid)},
                null
        );
    }

    /**
     * Synchronous single-row query; the caller closes the cursor.
     */
    public Cursor getSingleEnvelopeCursor(long envid) {
        return contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id = ?",
                new String[]{Long.toString(envid)},
                null
        );
    }

    /**
     * Removes every row of the folder for this account in one statement, with no notifyChange
     * afterwards.
     */
    public int deleteMessageByFolder(String folderName) {
        return contentResolver.delete(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                "folder = ? AND account = ?",
                new String[]{folderName, accountName}
        );
    }

    /**
     * Builds "_id IN (3,7)AND (flags & 2) = 2 " for ids 3 and 7 with flag 2; SQLite tokenizes the
     * closing parenthesis and AND without needing a space. Rows must hold every bit of the flag
     * mask and are sorted newest first.
     */
    public Loader<Cursor> getCursorLoaderForRowIds(long[] rowIds, int flag) {
        StringBuilder query = new StringBuilder().append("(");
        for (long rowid : rowIds) {
            query.append(rowid);
            query.append(",");
        }
        query.deleteCharAt(query.length() - 1).append(")");

        return new CursorLoader(context,
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id IN " + query.toString() + "AND (flags & " + flag + ") = " + flag + " ",
                new String[0],
                "recievedUnixTime DESC, msguid DESC"
        );
    }

    /**
     * Synchronous counterpart of getCursorLoaderForRowIds with the same selection and order; the
     * caller closes the cursor.
     */
    public Cursor getCursorForRowIds(long[] rowIds, int flag) {
        StringBuilder query = new StringBuilder().append("(");
        for (long rowid : rowIds) {
            query.append(rowid);
            query.append(",");
        }
        query.deleteCharAt(query.length() - 1).append(")");

        return contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id IN " + query.toString() + "AND (flags & " + flag + ") = " + flag + " ",
                new String[0],
                "recievedUnixTime DESC, msguid DESC"
        );
    }

    /**
     * Clears the whole preference file, wiping folder state for every account, not just one; apply
     * writes asynchronously.
     */
    public static void resetState(Context context) {
        new EnvelopeDataSource(context, "").getPrefs().edit().clear().apply();
    }

    /**
     * Supplies one data source per account name, so callers can obtain instances without holding a
     * Context.
     */
    public interface Factory {
        EnvelopeDataSource create(String accountName);
    }
}
