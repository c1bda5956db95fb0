/*
 * Builds the SQLite helper behind the events Room database and hands out its single DAO. On a
 * fresh database the open callback creates the events table and the schema identity record. After
 * a migration it checks that the events table has the expected shape. On every open it stores the
 * database handle, starts change tracking on the events table, and then forwards the event to any
 * registered callbacks.
 */
package com.rz.gltsdk.sdklib;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class EventDatabase_Impl extends EventDatabase {
  /**
   * Written once under the lock in eventDao and read without it; volatile makes the fully built
   * DAO visible to other threads.
   */
  private volatile EventDao _eventDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 goes to the delegate, and the hash passed at the end must equal the one
    // createAllTables stores, because the open helper compares them on open to detect a schema
    // mismatch.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // mUid autoincrements, so each inserted event gets a new increasing id; float_value is NOT
        // NULL, so it always holds a number.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`mUid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `generated_at` INTEGER NOT NULL, `event_name` TEXT, `string_value` TEXT, `float_value` REAL NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the schema hash; INSERT OR REPLACE keeps a single such row even if the
        // tables are created again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"6c17b93b80c4f4fcdccbeba6f671171c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the events table is dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `events`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so both loops guard against it.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the tracker and callbacks run so that they can reach the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives name, type, not-null flag and primary-key position (1 for mUid, 0 for
        // the rest). The empty sets mean no foreign keys or indices are expected.
        final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(5);
        _columnsEvents.put("mUid", new TableInfo.Column("mUid", "INTEGER", true, 1));
        _columnsEvents.put("generated_at", new TableInfo.Column("generated_at", "INTEGER", true, 0));
        _columnsEvents.put("event_name", new TableInfo.Column("event_name", "TEXT", false, 0));
        _columnsEvents.put("string_value", new TableInfo.Column("string_value", "TEXT", false, 0));
        _columnsEvents.put("float_value", new TableInfo.Column("float_value", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final TableInfo _existingEvents = TableInfo.read(_db, "events");
        // Any difference in columns, types, nullability, keys or indices stops the open and
        // reports both descriptions.
        if (! _infoEvents.equals(_existingEvents)) {
          throw new IllegalStateException("Migration didn't properly handle events(com.rz.gltsdk.sdklib.Event).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
      }
    }, "6c17b93b80c4f4fcdccbeba6f671171c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the events table is observed, so observers are notified only for writes to it.
    return new InvalidationTracker(this, "events");
  }

  @Override
  public EventDao eventDao() {
    // The fast path skips the lock once the DAO exists; the second null check inside the lock
    // stops two threads from each building one.
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDao_Impl(this);
        }
        return _eventDao;
      }
    }
  }
}
