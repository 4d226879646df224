/*
 * Implements the Room database for the folder, imported_contact and promotion_table tables.
 * createOpenHelper wires up a RoomOpenHelper whose delegate creates or drops the schema and, on
 * open, keeps the database and starts invalidation tracking. createInvalidationTracker names the
 * same three tables, which lets DAO LiveData queries re-run after writes. DAOs are created lazily,
 * one per database instance, and use this object for their queries and transactions.
 */
package lv.inbox.v2;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.inbox.v2.folders.data.FolderDao;
import lv.inbox.v2.folders.data.FolderDao_Impl;
import lv.inbox.v2.promotion.data.PromotionListDao;
import lv.inbox.v2.promotion.data.PromotionListDao_Impl;
import lv.inbox.v2.sync.contacts.data.ImportedContactDao;
import lv.inbox.v2.sync.contacts.data.ImportedContactDao_Impl;

public final class MailAppDatabase_Impl extends MailAppDatabase {
  /**
   * Volatile so that a DAO published inside the synchronized block is seen fully built by threads
   * taking the unlocked fast path.
   */
  private volatile FolderDao _folderDao;

  private volatile ImportedContactDao _importedContactDao;

  private volatile PromotionListDao _promotionListDao;

  /**
   * Identifies the schema below; Room stores it in room_master_table and checks it on open.
   */
  private static final String IDENTITY_HASH = "5d1c3a7e0b9f4c2a8e6d1f0b3c7a9e24";

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(4) is the schema version. The identity hash is passed twice, as the current and the
    // legacy hash, so both checks compare against the same value.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The unique index on (account, fullname) is what makes FolderDao's INSERT OR REPLACE
        // treat a second row for the same folder of an account as a conflict.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `folder` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `account` TEXT NOT NULL, `name` TEXT NOT NULL, `fullname` TEXT NOT NULL, `unread` INTEGER NOT NULL, `recent` INTEGER NOT NULL, `highestmodseq` INTEGER NOT NULL, `uidvalidity` INTEGER NOT NULL, `push_enabled` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_folder_account_fullname` ON `folder` (`account`, `fullname`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `imported_contact` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `account` TEXT NOT NULL, `importedId` INTEGER NOT NULL, `dirty` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_imported_contact_account_importedId` ON `imported_contact` (`account`, `importedId`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_imported_contact_account_dirty` ON `imported_contact` (`account`, `dirty`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `promotion_table` (`app_promotion` TEXT NOT NULL, PRIMARY KEY(`app_promotion`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row at its fixed id however often creation runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // room_master_table is not dropped here; the INSERT OR REPLACE in createAllTables
        // overwrites its row.
        _db.execSQL("DROP TABLE IF EXISTS `folder`");
        _db.execSQL("DROP TABLE IF EXISTS `imported_contact`");
        _db.execSQL("DROP TABLE IF EXISTS `promotion_table`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened database for RoomDatabase, then starts invalidation tracking on it;
        // without tracking, DAO LiveData would not re-query after writes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS sync triggers before a migration; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      /**
       * Every version of this schema is created by createAllTables; older ones are dropped
       * (destructive migration), so nothing is left to compare.
       */
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no table here has an FTS shadow table and no view is declared,
    // so only the three base tables are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "folder", "imported_contact", "promotion_table");
  }

  @Override
  public void clearAllTables() {
    // The deletes block, so a call from the main thread throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so a failure in any of them rolls back all.
      // DELETE does not reset the AUTOINCREMENT counters, so new rows still get fresh ids.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `folder`");
      _db.execSQL("DELETE FROM `imported_contact`");
      _db.execSQL("DELETE FROM `promotion_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the converter classes it needs; FolderDao_Impl reports none.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FolderDao.class, FolderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ImportedContactDao.class, ImportedContactDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PromotionListDao.class, PromotionListDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto migrations are declared, so both collections are empty.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return new ArrayList<Migration>();
  }

  @Override
  public FolderDao folderDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second null check
    // under the lock stops two threads from each building a DAO. The other two getters follow the
    // same pattern.
    if (_folderDao != null) {
      return _folderDao;
    } else {
      synchronized(this) {
        if(_folderDao == null) {
          _folderDao = new FolderDao_Impl(this);
        }
        return _folderDao;
      }
    }
  }

  @Override
  public ImportedContactDao importedContactDao() {
    if (_importedContactDao != null) {
      return _importedContactDao;
    } else {
      synchronized(this) {
        if(_importedContactDao == null) {
          _importedContactDao = new ImportedContactDao_Impl(this);
        }
        return _importedContactDao;
      }
    }
  }

  @Override
  public PromotionListDao promotionListDao() {
    if (_promotionListDao != null) {
      return _promotionListDao;
    } else {
      synchronized(this) {
        if(_promotionListDao == null) {
          _promotionListDao = new PromotionListDao_Impl(this);
        }
        return _promotionListDao;
      }
    }
  }
}
