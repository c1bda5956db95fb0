package com.rz.gltsdk.sdklib;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * Room database of the "events" table. Room finds the generated EventDatabase_Impl by its name.
 */
@Database(entities = {Event.class}, version = 1)
public abstract class EventDatabase extends RoomDatabase {
    // Package-visible so SdkTestBase can clear it between tests, as a fresh process would have it.
    static EventDatabase m_Instance;

    public abstract EventDao eventDao();

    /**
     * One instance is shared by the process. EventManager queries on its caller's thread, which
     * may be the main thread.
     */
    public static synchronized EventDatabase getDatabase(Context context) {
        if (m_Instance == null) {
            // The application context keeps no Activity alive; the fixed name "events" makes every
            // instance open the same database file.
            m_Instance = Room.databaseBuilder(context.getApplicationContext(), EventDatabase.class, "events")
                    .allowMainThreadQueries()
                    .build();
        }
        return m_Instance;
    }
}
