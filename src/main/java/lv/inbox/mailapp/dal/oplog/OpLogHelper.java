/*
 * Turns mail operations (move, delete, flag, purge) into JSON strings through one shared Gson
 * instance and parses them back into typed objects, and copies rows of an operation log cursor
 * into plain Action records. Each Action holds one of these JSON strings next to a numeric code. A
 * reader compares that code with the ACTION_* constants to decide which fromString parser to call.
 * Nothing here checks that the code and the JSON agree.
 */
package lv.inbox.mailapp.dal.oplog;

import android.database.Cursor;

import com.google.gson.Gson;

public class OpLogHelper {

    /**
     * Values compared against Action.actionCode, the integer read from the cursor's third column.
     */
    public static final int ACTION_MOVE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_FLAG = 3;
    public static final int ACTION_PURGE = 4;
    /**
     * One Gson instance serves every method; Gson instances are thread-safe, so concurrent callers
     * can share it.
     */
    private static final Gson gson = new Gson();
    private static final String TAG = OpLogHelper.class.getName();

    public static String createMoveAction(final String accountName, final String fromFolder, final String toFolder, long[] msguids) {
        // Gson writes the msguids as a JSON number array; with default settings a null array is
        // left out of the output entirely.
        return gson.toJson(new MoveAction(accountName, fromFolder, toFolder, msguids));
    }

    public static MoveAction moveActionFromString(final String string) {
        return gson.fromJson(string, MoveAction.class);
    }

    public static String createPurgeAction(final String accountName, final String folder) {
        return gson.toJson(new PurgeAction(accountName, folder));
    }

    public static String createDeleteAction(final String accountName, final String fromFolder, long[] msguids) {
        return gson.toJson(new DeleteAction(accountName, fromFolder, msguids));
    }

    public static DeleteAction deleteActionFromString(final String string) {
        return gson.fromJson(string, DeleteAction.class);
    }

    /**
     * The mark argument lands in FlagAction.set, so its JSON key is "set", not "mark".
     */
    public static String createFlagAction(final String accountName, final String folder, long[] msguids, final int flag, final boolean mark) {
        return gson.toJson(new FlagAction(accountName, folder, msguids, flag, mark));
    }

    public static FlagAction flagActionFromString(final String string) {
        return gson.fromJson(string, FlagAction.class);
    }

    public static PurgeAction purgeActionFromString(final String string) {
        return gson.fromJson(string, PurgeAction.class);
    }

    /**
     * Columns are read by position (0 id, 1 account, 2 action code, 3 JSON text, 4 failure count),
     * so the query's projection must list them in that order. The array is sized from getCount,
     * and each row fills one slot. For an empty cursor, isAfterLast is already true, so the result
     * is an empty array. The cursor is left open past its last row for the caller to close.
     */
    public static Action[] cursorToArrayOfAction(final Cursor cursor) {
        final Action[] actions = new Action[cursor.getCount()];
        cursor.moveToFirst();
        for(int i = 0; !cursor.isAfterLast(); cursor.moveToNext(), i++) {
            final long id = cursor.getLong(0);
            final String account = cursor.getString(1);
            final int actionCode = cursor.getInt(2);
            final String action = cursor.getString(3);
            final int failures = cursor.getInt(4);
            actions[i] = new Action(id, account, actionCode, action, failures);
        }
        return actions;
    }

    /**
     * One operation log row; failures is the only mutable field, so a caller can raise the retry
     * count on the object itself.
     */
    public static class Action {
        public final long id;
        public final String account;
        public final int actionCode;
        public final String action;
        public int failures;

        public Action(long id, String account, int actionCode, String action, int failures){
            this.id = id;
            this.account = account;
            this.actionCode = actionCode;
            this.action = action;
            this.failures = failures;
        }
    }

    public static class MoveAction {
        public final String account;
        public final String fromFolder;
        public final String toFolder;
        public final long[] msguids;

        /**
         * Gson uses this no-arg constructor when parsing, so fields absent from the JSON keep
         * these defaults: text without "msguids" yields an empty array rather than null.
         */
        public MoveAction(){
            this(null, null, null, new long[0]);
        }

        public MoveAction(String account, String fromFolder, String toFolder, long[] msguids){
            this.account = account;
            this.fromFolder = fromFolder;
            this.toFolder = toFolder;
            this.msguids = msguids;
        }
    }

    public static class DeleteAction {
        public final String account;
        public final String folder;
        public final long[] msguids;

        public DeleteAction(){
            this(null, null, new long[0]);
        }

        public DeleteAction(String account, String folder, long[] msguids){
            this.account = account;
            this.folder = folder;
            this.msguids = msguids;
        }
    }

    public static class FlagAction {
        public final String account;
        public final String folder;
        public final long[] msguids;
        public final int flag;
        public final boolean set;

        public FlagAction(){
            this(null, null, new long[0], 0, false);
        }

        public FlagAction(String account, String folder, long[] msguids, int flag, boolean set){
            this.account = account;
            this.folder = folder;
            this.msguids = msguids;
            this.flag = flag;
            this.set = set;
        }
    }

    public static class PurgeAction {
        public final String account;
        public final String folder;

        public PurgeAction(){
            this(null, null);
        }

        public PurgeAction(String account, String folder){
            this.account = account;
            this.folder = folder;
        }
    }

}
