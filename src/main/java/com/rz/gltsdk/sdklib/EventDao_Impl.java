/*
 * Implements EventDao on a RoomDatabase. The constructor builds one insertion adapter, one
 * deletion adapter and one shared update statement, and every later call reuses them. Insert,
 * delete and update each run inside their own transaction. The three queries draw a pooled
 * RoomSQLiteQuery, look up column indexes once, map each cursor row to a new Event, and close the
 * cursor and release the query in finally.
 */
package com.rz.gltsdk.sdklib;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class EventDao_Impl implements EventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfEvent;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfEvent;

  /**
   * Shared prepared statement: each use acquires it, binds it, and releases it in finally so later
   * calls can take it again.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateEventFloatValue;

  public EventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0, the default of a new Event, into NULL so SQLite assigns
        // the key. A non-zero uid is inserted as given, and OR ABORT makes a duplicate key throw
        // and roll back.
        return "INSERT OR ABORT INTO `events`(`mUid`,`generated_at`,`event_name`,`string_value`,`float_value`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getGeneratedAt());
        // A null name or string value is stored as SQL NULL, and the read methods copy that null
        // back into the Event rather than the empty-string default.
        if (value.getEventName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEventName());
        }
        if (value.getEventStringValue() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEventStringValue());
        }
        stmt.bindDouble(5, value.getEventFloatValue());
      }
    };
    this.__deletionAdapterOfEvent = new EntityDeletionOrUpdateAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `events` WHERE `mUid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        // Matches on mUid alone; the other fields of the passed Event play no part.
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__preparedStmtOfUpdateEventFloatValue = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE events SET float_value=? WHERE mUid = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertEvent(Event event) {
    // Without setTransactionSuccessful, endTransaction in finally rolls back, so an insert that
    // throws leaves no row.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Event event) {
    int _result = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, 1 when the uid exists and 0 otherwise, and that
      // becomes the method's result.
      _result += __deletionAdapterOfEvent.handle(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
    return _result;
  }

  @Override
  public void updateEventFloatValue(int uid, double duration) {
    // The statement is acquired before the transaction and released only after it ends, also when
    // binding or execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEventFloatValue.acquire();
    __db.beginTransaction();
    try {
      // Index 1 is float_value and index 2 the uid, matching the order of the ? marks in the
      // UPDATE.
      _stmt.bindDouble(1, duration);
      _stmt.bindLong(2, uid);
      // Changes nothing, without an error, when no row has that uid.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateEventFloatValue.release(_stmt);
    }
  }

  @Override
  public List<Event> getAll() {
    final String _sql = "SELECT * FROM events";
    // Takes zero bind arguments; the pooled query is returned by release() in finally, after the
    // cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws if a column is missing, before any row is read.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("mUid");
      final int _cursorIndexOfGeneratedAt = _cursor.getColumnIndexOrThrow("generated_at");
      final int _cursorIndexOfEventName = _cursor.getColumnIndexOrThrow("event_name");
      final int _cursorIndexOfEventStringValue = _cursor.getColumnIndexOrThrow("string_value");
      final int _cursorIndexOfEventFloatValue = _cursor.getColumnIndexOrThrow("float_value");
      // Presized from the row count; an empty table gives an empty list, never null.
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Event _item;
        _item = new Event();
        // The uid is read back so the Event can later be passed to delete or
        // updateEventFloatValue.
        _item.setUid(_cursor.getInt(_cursorIndexOfUid));
        _item.setGeneratedAt(_cursor.getLong(_cursorIndexOfGeneratedAt));
        String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfEventName);
        _item.setEventName(_tmp);
        String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfEventStringValue);
        _item.setEventStringValue(_tmp_1);
        double _tmp_2;
        _tmp_2 = _cursor.getDouble(_cursorIndexOfEventFloatValue);
        _item.setEventFloatValue(_tmp_2);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Event> getLatest(String event_name) {
    final String _sql = "SELECT * FROM events WHERE event_name =? ORDER BY generated_at DESC LIMIT 1";
    // Takes one bind argument. A null name binds NULL, and since = NULL matches no row in SQL, the
    // result is then an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (event_name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, event_name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("mUid");
      final int _cursorIndexOfGeneratedAt = _cursor.getColumnIndexOrThrow("generated_at");
      final int _cursorIndexOfEventName = _cursor.getColumnIndexOrThrow("event_name");
      final int _cursorIndexOfEventStringValue = _cursor.getColumnIndexOrThrow("string_value");
      final int _cursorIndexOfEventFloatValue = _cursor.getColumnIndexOrThrow("float_value");
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      // LIMIT 1 means this loop runs at most once, so the list holds zero or one Event.
      while(_cursor.moveToNext()) {
        final Event _item;
        _item = new Event();
        _item.setUid(_cursor.getInt(_cursorIndexOfUid));
        _item.setGeneratedAt(_cursor.getLong(_cursorIndexOfGeneratedAt));
        String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfEventName);
        _item.setEventName(_tmp);
        String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfEventStringValue);
        _item.setEventStringValue(_tmp_1);
        double _tmp_2;
        _tmp_2 = _cursor.getDouble(_cursorIndexOfEventFloatValue);
        _item.setEventFloatValue(_tmp_2);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Event> getLatest() {
    // Newest row of any name. Rows tied on generated_at come back in no guaranteed order, and only
    // one of them is returned.
    final String _sql = "SELECT * FROM events ORDER BY generated_at DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("mUid");
      final int _cursorIndexOfGeneratedAt = _cursor.getColumnIndexOrThrow("generated_at");
      final int _cursorIndexOfEventName = _cursor.getColumnIndexOrThrow("event_name");
      final int _cursorIndexOfEventStringValue = _cursor.getColumnIndexOrThrow("string_value");
      final int _cursorIndexOfEventFloatValue = _cursor.getColumnIndexOrThrow("float_value");
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Event _item;
        _item = new Event();
        _item.setUid(_cursor.getInt(_cursorIndexOfUid));
        _item.setGeneratedAt(_cursor.getLong(_cursorIndexOfGeneratedAt));
        String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfEventName);
        _item.setEventName(_tmp);
        String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfEventStringValue);
        _item.setEventStringValue(_tmp_1);
        double _tmp_2;
        _tmp_2 = _cursor.getDouble(_cursorIndexOfEventFloatValue);
        _item.setEventFloatValue(_tmp_2);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
