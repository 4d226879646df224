/*
 * Defines the oplog schema: an autoincrement id that orders the actions, the owning account, an
 * integer action code, a text payload and a retry count starting at 0. ALL_COLUMNS lists the
 * columns in schema order for queries.
 */
package lv.inbox.mailapp.dal.oplog;

import android.database.sqlite.SQLiteDatabase;

/**
 * Local changes waiting to be replayed on the server. The column order is the one
 * OpLogHelper.cursorToArrayOfAction reads.
 */
public class OpLogTable {

    public static final String TABLE_NAME = "oplog";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_ACTION = "action";
    public static final String COLUMN_PAYLOAD = "payload";
    public static final String COLUMN_FAILURES = "failures";

    public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_ACCOUNT, COLUMN_ACTION, COLUMN_PAYLOAD, COLUMN_FAILURES};

    public static void onCreate(SQLiteDatabase database) {
        // "if not exists" lets onUpgrade call this on a database that already has the table,
        // without error. An existing table keeps its columns as they are.
        database.execSQL("create table if not exists " + TABLE_NAME + "("
                + COLUMN_ID + " integer primary key autoincrement,"
                + COLUMN_ACCOUNT + " text not null,"
                + COLUMN_ACTION + " integer not null,"
                + COLUMN_PAYLOAD + " text not null,"
                + COLUMN_FAILURES + " integer not null default 0)");
    }

    /**
     * Queued changes are kept over an upgrade; the table is only created where it is missing.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        onCreate(database);
    }
}
