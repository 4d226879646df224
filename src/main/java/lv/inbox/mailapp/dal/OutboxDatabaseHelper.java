/*
 * Opens outbox.db at version 1 and leaves table creation and upgrades to OutboxTable, so the
 * outbox schema is defined there alone.
 */
package lv.inbox.mailapp.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lv.inbox.mailapp.dal.outbox.OutboxTable;

/**
 * The outbox lives in its own database, so that dropping the mail cache keeps queued mail.
 */
public class OutboxDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "outbox.db";
    public static final int DATABASE_VERSION = 1;

    public OutboxDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        OutboxTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // OutboxTable.onUpgrade drops and recreates its table, so any queued mail is gone once the
        // version rises.
        OutboxTable.onUpgrade(db, oldVersion, newVersion);
    }
}
