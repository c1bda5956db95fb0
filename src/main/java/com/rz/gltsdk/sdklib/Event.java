/*
 * Room entity mapped to the events table, with one row per recorded event holding a timestamp, a
 * name, a text value and a numeric value.
 */
package com.rz.gltsdk.sdklib;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "events")
public class Event {
    /**
     * A new Event has uid 0, which the insert turns into NULL so SQLite assigns the key; reads set
     * the real value back.
     */
    @PrimaryKey(autoGenerate = true)
    private int mUid;

    @ColumnInfo(name = "generated_at")
    private long mGeneratedAt = 0;

    @ColumnInfo(name = "event_name")
    private String mEventName = "";

    @ColumnInfo(name = "string_value")
    private String mEventStringValue = "";

    /**
     * Holds a double; updateEventFloatValue rewrites only this column by uid.
     */
    @ColumnInfo(name = "float_value")
    private double mEventFloatValue = 0;

    public void setEventName(String eventName) {
        this.mEventName = eventName;
    }

    public String getEventName() {
        return mEventName;
    }

    public void setGeneratedAt(long generatedAt){this.mGeneratedAt = generatedAt;}
    public long getGeneratedAt(){return mGeneratedAt;}

    public void setEventStringValue(String eventStringValue) {this.mEventStringValue = eventStringValue;}
    public String getEventStringValue() {return mEventStringValue;}

    public void setEventFloatValue(double eventFloatValue) {this.mEventFloatValue = eventFloatValue;}
    public double getEventFloatValue() {return mEventFloatValue;}

    public void setUid(int uid) {
        this.mUid = uid;
    }

    public int getUid() {
        return mUid;
    }

    /**
     * Log text built from four fields; generated_at is left out.
     */
    public String getEventDebugString() {
        return "event_name : " + mEventName + "\"\n"
                + "event_index : " + Integer.toString(mUid) + "\"\n"
                + "string_value : " + mEventStringValue + "\"\n"
                + "float_value : " + Double.toString(mEventFloatValue) + "\"\n";
    }
}
