/*
 * Builds and manages the SQLite database for a single `questions` table through Room.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops and validates that table,
 * with the schema version given as 2. It passes the result to the helper factory supplied in
 * DatabaseConfiguration. The delegate's onOpen stores the opened database in the shared mDatabase
 * field and starts invalidation tracking, which createInvalidationTracker limits to `questions`.
 * clearAllTables empties the table inside a transaction, and questionDao lazily creates one
 * QuestionDaoImpl that is shared by all callers.
 */
package com.cyriro.data;

import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written once under the lock in questionDao and read without it; volatile makes the fully built
  // DAO visible to threads that take the fast path and skip the lock.
  private volatile QuestionDao _questionDao;

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(final androidx.room.DatabaseConfiguration config) {
    // RoomOpenHelper compares the first of the two hash strings below with the value stored in
    // room_master_table to decide whether the on-disk schema matches, so that string must stay
    // equal to the one inserted by createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // serial is the primary key, so a second row with the same serial conflicts with the
        // first. The columns left nullable here must match the false not-null flags in
        // validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `questions` (`serial` TEXT NOT NULL, `type` TEXT NOT NULL, `free` INTEGER NOT NULL, `classic` INTEGER NOT NULL, `knowledgeArea` TEXT NOT NULL, `subCategory` TEXT, `question` TEXT NOT NULL, `answer` TEXT NOT NULL, `answers` TEXT NOT NULL, `explanation` TEXT, `passage` TEXT, `reference` TEXT, `distractors` TEXT NOT NULL, `questionImage` TEXT, `explanationImage` TEXT, `passageImage` TEXT, PRIMARY KEY(`serial`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 combined with INSERT OR REPLACE keeps a single identity row, which is
        // overwritten rather than duplicated when the tables are created again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a353ae546a2088283578dde96e5b3197')");
      }

      @Override
      public void dropAllTables(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `questions`");
      }

      @Override
      protected void onCreate(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // mCallbacks is checked for null before the loop, because it can be null when no callbacks
        // were registered.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The connection is stored and invalidation tracking is set up on it before the registered
        // callbacks run, so those callbacks already see an opened, tracked database.
        AppDatabase_Impl.this.mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPostMigrate(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // After any migration, FTS sync triggers are dropped through DBUtil; this schema declares
        // no FTS table.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected void validateMigration(final androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Builds the expected shape of `questions`. Each Column takes a name, a type, a not-null
        // flag and a primary key position, so serial has position 1 as the only key column and
        // every other column has 0.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsQuestions = new HashMap<String, androidx.room.util.TableInfo.Column>(16);
        _columnsQuestions.put("serial", new androidx.room.util.TableInfo.Column("serial", "TEXT", true, 1));
        _columnsQuestions.put("type", new androidx.room.util.TableInfo.Column("type", "TEXT", true, 0));
        _columnsQuestions.put("free", new androidx.room.util.TableInfo.Column("free", "INTEGER", true, 0));
        _columnsQuestions.put("classic", new androidx.room.util.TableInfo.Column("classic", "INTEGER", true, 0));
        _columnsQuestions.put("knowledgeArea", new androidx.room.util.TableInfo.Column("knowledgeArea", "TEXT", true, 0));
        _columnsQuestions.put("subCategory", new androidx.room.util.TableInfo.Column("subCategory", "TEXT", false, 0));
        _columnsQuestions.put("question", new androidx.room.util.TableInfo.Column("question", "TEXT", true, 0));
        _columnsQuestions.put("answer", new androidx.room.util.TableInfo.Column("answer", "TEXT", true, 0));
        _columnsQuestions.put("answers", new androidx.room.util.TableInfo.Column("answers", "TEXT", true, 0));
        _columnsQuestions.put("explanation", new androidx.room.util.TableInfo.Column("explanation", "TEXT", false, 0));
        _columnsQuestions.put("passage", new androidx.room.util.TableInfo.Column("passage", "TEXT", false, 0));
        _columnsQuestions.put("reference", new androidx.room.util.TableInfo.Column("reference", "TEXT", false, 0));
        _columnsQuestions.put("distractors", new androidx.room.util.TableInfo.Column("distractors", "TEXT", true, 0));
        _columnsQuestions.put("questionImage", new androidx.room.util.TableInfo.Column("questionImage", "TEXT", false, 0));
        _columnsQuestions.put("explanationImage", new androidx.room.util.TableInfo.Column("explanationImage", "TEXT", false, 0));
        _columnsQuestions.put("passageImage", new androidx.room.util.TableInfo.Column("passageImage", "TEXT", false, 0));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysQuestions = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesQuestions = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoQuestions = new androidx.room.util.TableInfo("questions", _columnsQuestions, _foreignKeysQuestions, _indicesQuestions);
        // Reads the actual table from the migrated database. Any difference in columns,
        // nullability, keys, foreign keys or indices makes equals false and aborts with both
        // descriptions in the message.
        final androidx.room.util.TableInfo _existingQuestions = androidx.room.util.TableInfo.read(_db, "questions");
        if (! _infoQuestions.equals(_existingQuestions)) {
          throw new IllegalStateException("Migration didn't properly handle questions(com.cyriro.data.Question).\n"
                  + " Expected:\n" + _infoQuestions + "\n"
                  + " Found:\n" + _existingQuestions);
        }
      }
    }, "a353ae546a2088283578dde96e5b3197", "8b6c4d44422fd8733160f73b37d8109e");
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The factory from DatabaseConfiguration builds the helper, named by config.name, with the
    // Room callback handling create, migration and open.
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no FTS shadow tables or views, so both maps stay empty and only `questions` is
    // observed for changes.
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "questions");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete, checkpoint and VACUUM below block
    // on disk I/O.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `questions`");
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint and VACUUM run in finally, so they happen even if the delete failed. VACUUM
      // cannot run inside a transaction, so it is skipped while the caller still holds an outer
      // one.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public QuestionDao questionDao() {
    // Fast path without locking. The second null check inside synchronized stops two threads that
    // both saw null from creating two DAOs.
    if (_questionDao != null) {
      return _questionDao;
    } else {
      synchronized(this) {
        if(_questionDao == null) {
          _questionDao = new QuestionDaoImpl(this);
        }
        return _questionDao;
      }
    }
  }
}
