/*
 * Runs under Robolectric so that Dbutils gets a working SQLite database. Entries are saved through
 * the SleepEntry constructor with saving switched on. The test then reads sleep_detail back
 * through a separate handle on the same air.db and checks that repeated saves of one night leave a
 * single row. Each column must hold the entry's field as text, with the unchanged record as the
 * blob.
 */
package com.belvavio.air.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belvavio.air.club.SleepEntry;
import com.belvavio.air.club.SleepEntryTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbutilsTest {

    @Test
    public void savesACheckedNight() {
        Context context = RuntimeEnvironment.getApplication();
        Dbutils db = new Dbutils(context);
        // A wrong-length record also goes through the saving path; the one row read back must
        // still match the analysed night below.
        new SleepEntry(new byte[100], true, db);
        SleepEntry entry = new SleepEntry(SleepEntryTest.sleepNight(), true, db);
        // A second save of the same date replaces the row.
        new SleepEntry(SleepEntryTest.sleepNight(), true, db);

        // Dbutils has no query method, so the test opens its own handle by the same name and reads
        // the row exactly as stored.
        SQLiteDatabase read = context.openOrCreateDatabase("air.db", Context.MODE_PRIVATE, null);
        try (Cursor c = read.rawQuery("SELECT sleep_date, start_time, end_time, wake_time,"
                + " light_time, deep_time, score, wake_count, sleep_data FROM sleep_detail", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(entry.sleepDate, c.getString(0));
            assertEquals(entry.startTime, c.getString(1));
            assertEquals(entry.endTime, c.getString(2));
            // Numeric fields are stored as decimal strings, so "" + value gives the expected
            // column text.
            assertEquals("" + entry.wakeTime, c.getString(3));
            assertEquals("" + entry.lightTime, c.getString(4));
            assertEquals("" + entry.deepTime, c.getString(5));
            assertEquals("" + entry.score, c.getString(6));
            assertEquals("" + entry.wakeCount, c.getString(7));
            // Comparing against a freshly built record shows the raw bytes are stored unchanged.
            assertArrayEquals(SleepEntryTest.sleepNight(), c.getBlob(8));
        }
    }
}
