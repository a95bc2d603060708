/*
 * Opens a private SQLite database, creating it and its sleep_detail table on construction, and
 * then writes one night's summary per call. Every column is text except the raw record, which is
 * stored as a blob. Because sleep_date is the primary key, each save of an existing date
 * overwrites that night's row instead of failing or adding a duplicate.
 */
package com.belvavio.air.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The app's database on Android's SQLite. sleep_detail holds one row per sleep date.
 */
public class Dbutils {

    private final SQLiteDatabase db;

    public Dbutils(Context context) {
        db = context.openOrCreateDatabase("air.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS lets every construction run this statement safely; an existing table keeps
        // its current columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS sleep_detail (sleep_date TEXT PRIMARY KEY,"
                + " start_time TEXT, end_time TEXT, wake_time TEXT, light_time TEXT,"
                + " deep_time TEXT, score TEXT, wake_count TEXT, sleep_data BLOB)");
    }

    /**
     * Stores one night; a later save of the same sleep date replaces its row.
     */
    public void saveSleepDetail(String sleepDate, String startTime, String endTime,
                                String wakeTime, String lightTime, String deepTime,
                                String score, String wakeCount, byte[] sleepData) {
        ContentValues values = new ContentValues();
        values.put("sleep_date", sleepDate);
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        values.put("wake_time", wakeTime);
        values.put("light_time", lightTime);
        values.put("deep_time", deepTime);
        values.put("score", score);
        values.put("wake_count", wakeCount);
        values.put("sleep_data", sleepData);
        // replace removes any row with the same sleep_date and then inserts, which gives one row
        // per date. Its returned row id, -1 on error, is ignored.
        db.replace("sleep_detail", null, values);
    }
}
