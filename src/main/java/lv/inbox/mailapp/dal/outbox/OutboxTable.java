/*
 * Holds the outbox schema and its create and upgrade steps, which OutboxDatabaseHelper runs for
 * outbox.db.
 */
package lv.inbox.mailapp.dal.outbox;

import android.database.sqlite.SQLiteDatabase;

/**
 * Queued mail. _id comes first: OutboxCursorAdapter reads it as column 0, and OutboxHelper reads
 * the columns in this order.
 */
public class OutboxTable {

    public static final String TABLE_NAME = "outbox";

    /**
     * OutboxHelper reads by these positions: 0 _id, 3 payload, 5 eto, 13 attachment, 14
     * from_email. A column inserted anywhere but at the end shifts every later read.
     */
    public static final String[] ALL_COLUMNS = {"_id", "action", "account", "payload", "subject", "eto",
            "last_try_datetime", "tries_count", "status", "last_error", "send_on", "folder", "msguid",
            "attachment", "from_email"};

    /**
     * SQLite has no boolean type, so attachment is stored as an integer and read back with
     * getInt(13) == 1. There is no "if not exists", so creating the table twice fails, and
     * onUpgrade drops it first.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME + "("
            + "_id integer primary key autoincrement,"
            + "action integer,"
            + "account text not null,"
            + "payload text,"
            + "subject text,"
            + "eto text,"
            + "last_try_datetime integer,"
            + "tries_count integer default 0,"
            + "status integer,"
            + "last_error text,"
            + "send_on integer,"
            + "folder text,"
            + "msguid integer,"
            + "attachment boolean,"
            + "from_email text)";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every upgrade drops the table, with all queued mail, and creates it empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
