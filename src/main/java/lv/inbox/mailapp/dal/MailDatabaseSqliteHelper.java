/*
 * Opens the app's mail.db database and builds or migrates its envelope, operation-log and account
 * tables. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
 * below DATABASE_VERSION. Both paths end by resetting envelope state through EnvelopeDataSource.
 */
package lv.inbox.mailapp.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lv.inbox.mailapp.dal.account.AccountTable;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeTable;
import lv.inbox.mailapp.dal.oplog.OpLogTable;

public class MailDatabaseSqliteHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "mail.db";
	/**
	 * Raising this number makes the next open run onUpgrade with the old and new versions.
	 */
	public static final int DATABASE_VERSION = 48;
	private final Context context;

	public MailDatabaseSqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		EnvelopeTable.onCreate(db);
		OpLogTable.onCreate(db);
		AccountTable.onCreate(db);
		EnvelopeDataSource.resetState(context);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		EnvelopeTable.onUpgrade(db, oldVersion, newVersion);
		OpLogTable.onUpgrade(db, oldVersion, newVersion);
		AccountTable.onUpgrade(db, oldVersion, newVersion);
		EnvelopeDataSource.resetState(context);
	}
}
