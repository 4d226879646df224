/*
 * Implements ImportedContactDao on a RoomDatabase. The insert adapter and the update statement are
 * built once in the constructor and reused on every call. Each write runs in its own transaction,
 * and findDirty reads through a pooled query. Booleans are stored as 0 or 1, so the flag written
 * by addNew and updateDirty is matched by that same integer in findDirty.
 */
package lv.inbox.v2.sync.contacts.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImportedContactDao_Impl implements ImportedContactDao {
  public final RoomDatabase __db;

  /**
   * Holds one prepared INSERT OR REPLACE for all addNew calls; bind fills its four slots in column
   * order.
   */
  public final EntityInsertionAdapter<ImportedContact> __insertionAdapterOfImportedContact;

  /**
   * The single UPDATE shared by all updateDirty calls; each acquire there is paired with a release
   * in its finally block.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateDirty;

  public ImportedContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImportedContact = new EntityInsertionAdapter<ImportedContact>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `imported_contact` (`_id`,`account`,`importedId`,`dirty`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImportedContact value) {
        // A null _id lets SQLite assign the next rowid.
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.get_id());
        }
        stmt.bindString(2, value.getAccount());
        stmt.bindLong(3, value.getImportedId());
        // true is stored as 1 and false as 0, the same encoding findDirty and updateDirty bind.
        stmt.bindLong(4, value.getDirty() ? 1 : 0);
      }
    };
    this.__preparedStmtOfUpdateDirty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE imported_contact SET dirty = ? WHERE account = ? AND importedId = ?";
        return _query;
      }
    };
  }

  @Override
  public void addNew(final ImportedContact c) {
    // Fails fast when called from inside a suspending transaction, where this blocking call would
    // not share that transaction.
    __db.assertNotSuspendingTransaction();
    // Unless setTransactionSuccessful runs, the endTransaction in finally rolls back, so an insert
    // that throws leaves no row.
    __db.beginTransaction();
    try {
      __insertionAdapterOfImportedContact.insert(c);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> findDirty(final String account, final boolean dirty) {
    final String _sql = "SELECT importedId FROM imported_contact WHERE account = ? AND dirty = ?";
    // Takes a pooled query with two bind slots; release in finally hands it back even if reading
    // fails.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, account);
    _statement.bindLong(2, dirty ? 1 : 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count; an account with no matching rows gives an empty list, never
      // null.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Column 0 is importedId, the only selected column.
        _result.add(_cursor.getLong(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateDirty(final String account, final long importedId, final boolean dirty) {
    __db.assertNotSuspendingTransaction();
    // The arguments are bound before the transaction begins; slot order follows the SQL: dirty,
    // account, importedId.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDirty.acquire();
    _stmt.bindLong(1, dirty ? 1 : 0);
    _stmt.bindString(2, account);
    _stmt.bindLong(3, importedId);
    __db.beginTransaction();
    try {
      // An update that matches no row changes nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, so the next caller cannot
      // rebind it while this write is still open.
      __preparedStmtOfUpdateDirty.release(_stmt);
    }
  }

  /**
   * Empty because every column binds as a string, a long or a 0/1 flag.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
