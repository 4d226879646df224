/*
 * Implements FolderDao with SQL statements on the folder table. Inserts and updates bind a Folder
 * through bindFolder, and reads turn cursor rows back into Folder through the entity converter.
 * The LiveData methods hand their query to the database's InvalidationTracker. Reusable
 * single-statement writes go through SharedSQLiteStatement and __executeUpdate, which wraps each
 * one in a transaction and releases the statement. Blocking methods assert they are not inside a
 * suspending transaction, and suspend methods run through CoroutinesRoom.execute.
 */
package lv.inbox.v2.folders.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class FolderDao_Impl implements FolderDao {
  /**
   * Every statement runs against this database, which also supplies the transactions and the
   * invalidation tracker.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<Folder> __insertionAdapterOfFolder;

  public final EntityDeletionOrUpdateAdapter<Folder> __updateAdapterOfFolder;

  /**
   * Shared statements are compiled once and handed out by acquire. Each one must be returned
   * through release after use, which __executeUpdate does.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateUnreadFor;

  public final SharedSQLiteStatement __preparedStmtOfClean;

  public final SharedSQLiteStatement __preparedStmtOfDeleteFolder;

  public FolderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFolder = new EntityInsertionAdapter<Folder>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE and a null _id, a folder already stored for the same account and
        // fullname is deleted and reinserted under a new, higher _id. It then moves to the end of
        // the lists ordered by _id; passing its existing _id keeps its place.
        return "INSERT OR REPLACE INTO `folder` (`_id`,`account`,`name`,`fullname`,`unread`,`recent`,`highestmodseq`,`uidvalidity`,`push_enabled`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Folder value) {
        bindFolder(stmt, value);
      }
    };
    this.__updateAdapterOfFolder = new EntityDeletionOrUpdateAdapter<Folder>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes an update fail with a constraint error, undoing this statement, if it
        // would give a row the account and fullname of another row.
        return "UPDATE OR ABORT `folder` SET `_id` = ?,`account` = ?,`name` = ?,`fullname` = ?,`unread` = ?,`recent` = ?,`highestmodseq` = ?,`uidvalidity` = ?,`push_enabled` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Folder value) {
        bindFolder(stmt, value);
        // The WHERE key repeats _id after the nine SET columns.
        if (value.get_id() == null) {
          // With a null _id, WHERE _id = NULL is true for no row, so nothing is updated.
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.get_id());
        }
      }
    };
    this.__preparedStmtOfUpdateUnreadFor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE folder SET unread = ? WHERE account = ? AND fullname = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClean = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM folder WHERE account = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFolder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM folder WHERE account = ? AND fullname = ?";
        return _query;
      }
    };
  }

  private static void bindFolder(SupportSQLiteStatement stmt, Folder value) {
    // A null _id lets SQLite assign the next rowid.
    if (value.get_id() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindLong(1, value.get_id());
    }
    stmt.bindString(2, value.getAccount());
    stmt.bindString(3, value.getName());
    stmt.bindString(4, value.getFullname());
    // Counters are stored as integers, and pushEnabled is stored as 1 or 0.
    stmt.bindLong(5, value.getUnread());
    stmt.bindLong(6, value.getRecent());
    stmt.bindLong(7, value.getHighestmodseq());
    stmt.bindLong(8, value.getUidvalidity());
    stmt.bindLong(9, value.getPushEnabled() ? 1 : 0);
  }

  private Folder __entityCursorConverter_lvInboxV2FoldersDataFolder(Cursor cursor) {
    // Columns are looked up by name, so the converter works with any SELECT * column order; a
    // missing column throws.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
    // _id is the only nullable column and reads as null when the cell is NULL; NOT NULL in the
    // schema guarantees values for the other getters, and any non-zero push_enabled reads as true.
    final Integer _tmp_id = cursor.isNull(_cursorIndexOfId) ? null : cursor.getInt(_cursorIndexOfId);
    return new Folder(_tmp_id,
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "account")),
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "name")),
        cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "fullname")),
        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "unread")),
        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "recent")),
        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "highestmodseq")),
        cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "uidvalidity")),
        cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "push_enabled")) != 0);
  }

  private List<Folder> __folders(RoomSQLiteQuery _statement) {
    // The cursor is closed in finally even when conversion throws; releasing the statement is left
    // to the caller.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Folder> _result = new ArrayList<Folder>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_lvInboxV2FoldersDataFolder(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /**
   * The arguments before the callable are the watched table and a false inTransaction flag, so
   * each re-run is a plain query.
   */
  private LiveData<List<Folder>> __foldersLiveData(final RoomSQLiteQuery _statement) {
    // The LiveData re-runs the query whenever the folder table is invalidated.
    return __db.getInvalidationTracker().createLiveData(new String[]{"folder"}, false, new Callable<List<Folder>>() {
      @Override
      public List<Folder> call() throws Exception {
        return __folders(_statement);
      }

      @Override
      protected void finalize() {
        // The pooled statement lives as long as the LiveData's callable and goes back to the pool
        // only when that object is finalized.
        _statement.release();
      }
    });
  }

  private void __executeUpdate(SharedSQLiteStatement _shared, SupportSQLiteStatement _stmt) {
    // The statement runs in its own transaction, and release sits in finally so the statement
    // returns to its shared owner even if the update throws.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      _shared.release(_stmt);
    }
  }

  @Override
  public void add(final Folder folder) {
    // This blocking method may not run inside a suspending transaction; the check throws if it
    // does.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFolder.insert(folder);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addAll(final Collection<Folder> folders) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole collection is inserted in one transaction, so a failure stores none of it.
      __insertionAdapterOfFolder.insert(folders);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<AccountWithRecent>> allRecent(final String bl1, final String bl2, final String bl3, final String bl4) {
    // Example: folders with recent 2 and 3 for an account, plus 4 in an excluded folder, give one
    // row with num_recent 5.
    final String _sql = "SELECT account,  sum(recent) as num_recent from folder WHERE fullname NOT IN (?, ?, ?, ?) GROUP BY account";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindString(1, bl1);
    _statement.bindString(2, bl2);
    _statement.bindString(3, bl3);
    _statement.bindString(4, bl4);
    return __db.getInvalidationTracker().createLiveData(new String[]{"folder"}, false, new Callable<List<AccountWithRecent>>() {
      @Override
      public List<AccountWithRecent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<AccountWithRecent> _result = new ArrayList<AccountWithRecent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Columns are read by position: 0 is account and 1 is num_recent.
            _result.add(new AccountWithRecent(_cursor.getString(0), _cursor.getLong(1)));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Folder>> getFolders(final String account) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM folder WHERE account = ? ORDER BY _id ASC", 1);
    _statement.bindString(1, account);
    return __foldersLiveData(_statement);
  }

  @Override
  public LiveData<List<Folder>> getCursorLoaderWithSkipFolder(final String account, final String folder) {
    // The source folder is skipped by an exact, case-sensitive <> comparison under SQLite's
    // default BINARY collation.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM folder WHERE account = ? AND fullname <> ? ORDER BY _id ASC", 2);
    _statement.bindString(1, account);
    _statement.bindString(2, folder);
    return __foldersLiveData(_statement);
  }

  @Override
  public List<Folder> javaGetFolders(final String account) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM folder WHERE account = ? ORDER BY _id ASC", 1);
    _statement.bindString(1, account);
    // The query runs synchronously on the caller's thread, and the statement is released in
    // finally.
    __db.assertNotSuspendingTransaction();
    try {
      return __folders(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public int getUnreadCount(final String account, final String folder) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT unread from folder WHERE fullname = ? AND account = ?", 2);
    // Parameters follow the SQL order, folder first and then account, which is the reverse of the
    // method's arguments.
    _statement.bindString(1, folder);
    _statement.bindString(2, account);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // No row for the folder reads as 0.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Object getFolderByName(final String account, final String folder, final Continuation<? super Folder> continuation) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM folder WHERE account = ? AND fullname = ? ", 2);
    _statement.bindString(1, account);
    _statement.bindString(2, folder);
    // false means the read opens no transaction; the first matching row is returned, or null when
    // there is none.
    return CoroutinesRoom.execute(__db, false, new Callable<Folder>() {
      @Override
      public Folder call() throws Exception {
        try {
          final List<Folder> _result = __folders(_statement);
          return _result.isEmpty() ? null : _result.get(0);
        } finally {
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateFolder(final Folder folder, final Continuation<? super Unit> continuation) {
    // true runs the callable inside a transaction through CoroutinesRoom.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The row count from handle is ignored, so an update that matches nothing completes
          // without error.
          __updateAdapterOfFolder.handle(folder);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateUnreadFor(final String account, final String folder, final int unread, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUnreadFor.acquire();
        _stmt.bindLong(1, unread);
        _stmt.bindString(2, account);
        _stmt.bindString(3, folder);
        __executeUpdate(__preparedStmtOfUpdateUnreadFor, _stmt);
        return Unit.INSTANCE;
      }
    }, continuation);
  }

  @Override
  public void clean(final String account) {
    // clean blocks the caller, while cleanAsync runs the same shared DELETE through
    // CoroutinesRoom; both remove every folder of the account in one statement.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClean.acquire();
    _stmt.bindString(1, account);
    __executeUpdate(__preparedStmtOfClean, _stmt);
  }

  @Override
  public Object cleanAsync(final String account, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClean.acquire();
        _stmt.bindString(1, account);
        __executeUpdate(__preparedStmtOfClean, _stmt);
        return Unit.INSTANCE;
      }
    }, continuation);
  }

  @Override
  public void deleteFolder(final String account, final String folder) {
    __db.assertNotSuspendingTransaction();
    // Removes at most one row, since account and fullname are unique together.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFolder.acquire();
    _stmt.bindString(1, account);
    _stmt.bindString(2, folder);
    __executeUpdate(__preparedStmtOfDeleteFolder, _stmt);
  }

  public static List<Class<?>> getRequiredConverters() {
    // Folder needs no type converters.
    return Collections.emptyList();
  }
}
