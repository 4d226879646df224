/*
 * Implements PromotionListDao over a RoomDatabase. The constructor builds two reusable statements:
 * an insert adapter that turns the response's app_promotion map into a JSON string through
 * PromotionRoomTypeConverter, and a shared delete statement. insert and cleanTable each run inside
 * their own transaction and commit only if the statement finishes without throwing.
 * getAllPromotions returns LiveData that the invalidation tracker re-queries whenever
 * promotion_table changes, turning the stored string back into a map.
 */
package lv.inbox.v2.promotion.data;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class PromotionListDao_Impl implements PromotionListDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<PromotionListResponse> __insertionAdapterOfPromotionListResponse;

  /**
   * One converter instance serves both directions: writing in bind and reading in the LiveData
   * callable.
   */
  public final PromotionRoomTypeConverter __promotionRoomTypeConverter = new PromotionRoomTypeConverter();

  public final SharedSQLiteStatement __preparedStmtOfCleanTable;

  public PromotionListDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPromotionListResponse = new EntityInsertionAdapter<PromotionListResponse>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that conflicts on a unique key be deleted and the new one
        // inserted, instead of the insert failing.
        return "INSERT OR REPLACE INTO `promotion_table` (`app_promotion`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PromotionListResponse value) {
        final String _tmp;
        _tmp = __promotionRoomTypeConverter.convertFromMapToJSONString(value.getApp_promotion());
        // A null result from the converter is stored as SQL NULL instead of a string.
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
      }
    };
    this.__preparedStmtOfCleanTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM promotion_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PromotionListResponse promotionListResponse) {
    // Rejects calls made from inside a suspending transaction, where this blocking call is not
    // allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPromotionListResponse.insert(promotionListResponse);
      // Without this mark, endTransaction rolls the insert back; if insert throws, this line is
      // skipped and the finally block rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void cleanTable() {
    __db.assertNotSuspendingTransaction();
    // The statement is borrowed from a shared pool and must be released in finally, after the
    // transaction ends, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfCleanTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCleanTable.release(_stmt);
    }
  }

  @Override
  public LiveData<PromotionListResponse> getAllPromotions() {
    final String _sql = "SELECT * FROM promotion_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument means the query is not run inside a transaction; the callable runs again
    // on each invalidation of promotion_table while the LiveData is observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"promotion_table"}, false, new Callable<PromotionListResponse>() {
      @Override
      public PromotionListResponse call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAppPromotion = CursorUtil.getColumnIndexOrThrow(_cursor, "app_promotion");
          final PromotionListResponse _result;
          // Only the first row is read; an empty table yields null instead of an empty response,
          // so observers must handle null.
          if(_cursor.moveToFirst()) {
            final Map<String, ReadUnreadItemList> _tmpApp_promotion;
            final String _tmp;
            // A NULL column is passed on as null, and the converter decides what map that becomes.
            if (_cursor.isNull(_cursorIndexOfAppPromotion)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAppPromotion);
            }
            _tmpApp_promotion = __promotionRoomTypeConverter.convertFromJSONStringToMap(_tmp);
            _result = new PromotionListResponse(_tmpApp_promotion);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // The pooled query is released only when the callable is finalized, because every re-run
        // reuses the same statement.
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
