/*
 * Defines the SQLite envelope table that caches message headers per account and folder: its column
 * names, the create statement with its index, and the upgrade step. EnvelopeHelper writes rows
 * through these column constants and reads them back by position, relying on the order of
 * ALL_COLUMNS. onUpgrade drops the table and then calls onCreate to rebuild it.
 */
package lv.inbox.mailapp.dal.envelope;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class EnvelopeTable {
    // audit data
    public static final String TABLE_NAME = "envelope";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MSGUID = "msguid";
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_FOLDER = "folder";
    public static final String COLUMN_STATE = "state";

    /**
     * STATE_EMPTY marks a placeholder row holding only msguid, account and folder, as written by
     * EnvelopeHelper.msguidToContentValues. STATE_FILLED marks a row whose header columns were all
     * set by envelopeToContentValues.
     */
    public static final int STATE_EMPTY = 0;
    public static final int STATE_FILLED = 2;
    public static final int STATE_HIDDEN = 4;

    // data
    public static final String COLUMN_FROM = "efrom";
    public static final String COLUMN_TO = "eto";
    public static final String COLUMN_REPLY_TO = "ereplyTo";
    public static final String COLUMN_CC = "ecc";
    public static final String COLUMN_BCC = "ebcc";
    public static final String COLUMN_SUBJECT = "esubject";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_DATETIME = "datetime";
    public static final String COLUMN_DATE_RECIEVED = "recievedDate";
    public static final String COLUMN_DATETIME_RECIEVED = "recievedDateTime";
    public static final String COLUMN_UNIXTIME_RECIEVED = "recievedUnixTime";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_FLAGS = "flags";
    public static final String COLUMN_HAS_ATTACHMENTS = "hasAttachments";
    public static final String COLUMN_AUTH_FAIL = "authFail";
    public static final String COLUMN_PROMOTION_ID = "promo_id";
    public static final String COLUMN_PROMOTION_CONFIG = "promo_config";

    /**
     * This order is the read order in EnvelopeHelper.cursorToEnvelope, which reads index 0 as _id
     * through index 21 as promo_config. Inserting or moving a column here shifts every later index
     * there.
     */
    public static final String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_MSGUID, COLUMN_ACCOUNT,
            COLUMN_FOLDER, COLUMN_STATE, COLUMN_FROM, COLUMN_TO, COLUMN_REPLY_TO,
            COLUMN_CC, COLUMN_SUBJECT, COLUMN_DATE,
            COLUMN_DATETIME, COLUMN_DATE_RECIEVED, COLUMN_DATETIME_RECIEVED,
            COLUMN_UNIXTIME_RECIEVED, COLUMN_SIZE, COLUMN_FLAGS, COLUMN_HAS_ATTACHMENTS,
            COLUMN_BCC, COLUMN_AUTH_FAIL, COLUMN_PROMOTION_ID, COLUMN_PROMOTION_CONFIG  };

    /**
     * With the UNIQUE key on msguid, account and folder and ON CONFLICT REPLACE, writing a row
     * whose three key values already exist deletes the old row and inserts the new one. A filled
     * envelope saved over a placeholder therefore replaces it instead of failing. BOOLEAN columns
     * hold the 1 or 0 that ContentValues booleans are stored as, which cursorToEnvelope compares
     * with 1.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            + "(" + COLUMN_ID + " integer primary key,"
            + COLUMN_MSGUID + " integer not null,"

            + COLUMN_ACCOUNT + " text not null,"
            + COLUMN_FOLDER + " text not null,"
            + COLUMN_STATE + " integer not null,"

            + COLUMN_FROM + " text,"
            + COLUMN_TO + " text,"
            + COLUMN_REPLY_TO + " text,"
            + COLUMN_CC + " text,"
            + COLUMN_SUBJECT + " text,"
            + COLUMN_DATE + " text,"
            + COLUMN_DATETIME + " text,"
            + COLUMN_DATE_RECIEVED + " text,"
            + COLUMN_DATETIME_RECIEVED + " text,"
            + COLUMN_UNIXTIME_RECIEVED + " integer,"
            + COLUMN_SIZE + " integer,"
            + COLUMN_FLAGS + " integer,"
            + COLUMN_HAS_ATTACHMENTS + " BOOLEAN,"
            + COLUMN_BCC + " text,"
            + COLUMN_AUTH_FAIL + " BOOLEAN,"
            + COLUMN_PROMOTION_ID + " text,"
            + COLUMN_PROMOTION_CONFIG + " text,"

            + "UNIQUE (" + COLUMN_MSGUID + ", " + COLUMN_ACCOUNT +
            ", " + COLUMN_FOLDER +  ") ON CONFLICT REPLACE "
            + ");";
    /**
     * The index leads with recievedUnixTime, so only lookups or ordering that begin with that
     * column can use it. The name i8 must not clash with another index in the same database.
     */
    private static final String INDEX_CREATE = "CREATE INDEX i8 ON " + TABLE_NAME + "(" + COLUMN_UNIXTIME_RECIEVED
            + ", " + COLUMN_MSGUID + ", " + COLUMN_ACCOUNT + ", " + COLUMN_FOLDER + ", " + COLUMN_FLAGS +  ");";

    /**
     * The table is created first because the index statement refers to it.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
        database.execSQL(INDEX_CREATE);
    }

    /**
     * Both version numbers are ignored: any upgrade drops the table with all cached envelopes and
     * rebuilds it empty through onCreate.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(EnvelopeTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
