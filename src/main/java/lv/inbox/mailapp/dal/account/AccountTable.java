/*
 * Creates the account table with an id and a non-null name. On any upgrade it drops the table and
 * creates it again, empty.
 */
package lv.inbox.mailapp.dal.account;

import android.database.sqlite.SQLiteDatabase;

/**
 * The account table of mail.db. No column of it is read or written yet.
 */
public class AccountTable {

    public static final String TABLE_NAME = "account";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL("create table " + TABLE_NAME + "(_id integer primary key, name text not null)");
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No rows survive an upgrade, whatever the old and new versions are.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
