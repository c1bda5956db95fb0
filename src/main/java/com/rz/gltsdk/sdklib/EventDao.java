/*
 * Room DAO over the events table: it lists all rows, fetches the newest row overall or by name,
 * inserts, rewrites a row's numeric value by uid, and deletes by key.
 */
package com.rz.gltsdk.sdklib;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface EventDao {

    @Query("SELECT * FROM events")
    List<Event> getAll();

    /**
     * Returns zero or one row; the list is empty when the table is empty.
     */
    @Query("SELECT * FROM events ORDER BY generated_at DESC LIMIT 1")
    List<Event> getLatest();

    @Query("SELECT * FROM events WHERE event_name =:event_name ORDER BY generated_at DESC LIMIT 1")
    List<Event> getLatest(String event_name);

    @Insert
    void insertEvent(Event event);

    @Query("UPDATE events SET float_value=:duration WHERE mUid = :uid")
    void updateEventFloatValue(int uid, double duration);

    @Delete
    int delete(Event event);
}
