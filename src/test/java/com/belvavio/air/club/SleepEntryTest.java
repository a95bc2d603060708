/*
 * Builds synthetic 1440-minute nights of two-bit activity levels and packs them into 360-byte
 * records in the layout that SleepEntry.transData unpacks. It then checks the analysis: sleep
 * bounds, stage totals in seconds, scoring items, score and rejection reasons. The helpers are
 * static so that DbutilsTest can reuse sleepNight as a known analysable record. Minute index 0 is
 * 12:00: 620 gives 22:20 and 1070 gives 05:50 in the assertions.
 */
package com.belvavio.air.club;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvavio.air.R;

import org.junit.Test;

public class SleepEntryTest {

    /** Packs 1440 two-bit minute values into a 360-byte record, highest bits first. */
    static byte[] pack(byte[] minutes) {
        byte[] record = new byte[360];
        for (int i = 0; i < minutes.length; i++) {
            // Byte i / 4 holds four minutes, and the shift 6 - 2 * (i % 4) puts minute 0 in bits
            // 7-6 and minute 3 in bits 1-0. For example, 2, 3, 1, 0 packs to 10110100, which is
            // 0xB4. Values must be 0 to 3, or they spill into a neighbour's bits.
            record[i / 4] |= (byte) (minutes[i] << (6 - 2 * (i % 4)));
        }
        return record;
    }

    /** Sets value at minutes from, from + step, ... up to to. */
    static void mark(byte[] minutes, int value, int from, int to, int step) {
        // The end bound is inclusive, so mark(minutes, 2, 560, 620, 20) sets 560, 580, 600 and
        // 620.
        for (int i = from; i <= to; i += step) {
            minutes[i] = (byte) value;
        }
    }

    /**
     * Stirs every 20 minutes until 22:20 (620), a 3 every 100 minutes in sleep, one stir at 850
     * that splits it, and stirs from 05:50 (1070) on.
     */
    public static byte[] sleepNight() {
        byte[] minutes = new byte[1440];
        mark(minutes, 2, 560, 620, 20);
        mark(minutes, 3, 700, 800, 100);
        minutes[850] = 2;
        mark(minutes, 2, 1070, 1090, 10);
        return pack(minutes);
    }

    @Test
    public void analysesANight() {
        SleepEntry entry = new SleepEntry(sleepNight(), false, null);

        assertEquals(SleepEntry.REASON_SUCCESS, entry.reason);
        assertTrue(entry.isInvalid);
        assertArrayEquals(new int[]{620, 1070, 1}, entry.index);
        assertEquals("22:20", entry.startTime);
        assertEquals("05:50", entry.endTime);
        assertEquals(1, entry.wakeCount);
        assertEquals(0, entry.wakeTime);
        // Light plus deep, 62 + 386, gives the 448 minutes asserted for sleepTime, with no wake
        // time inside the night.
        assertEquals(62 * 60, entry.lightTime);
        assertEquals(386 * 60, entry.deepTime);
        assertEquals(448 * 60, entry.sleepTime);
    }

    @Test
    public void scoresANight() {
        // Asleep from 01:00 (780) to 05:30 (1050), a 3 every 20 minutes keeping most of it light.
        byte[] minutes = new byte[1440];
        mark(minutes, 2, 720, 780, 20);
        mark(minutes, 3, 800, 1040, 20);
        mark(minutes, 2, 1050, 1060, 10);
        SleepEntry entry = new SleepEntry(pack(minutes), false, null);

        // The items come in a fixed order: duration, wake, deep, late.
        assertEquals(4, entry.sleepItems.size());
        assertItem(R.string.sleep_bounds_duration, 150 * 0.24f, entry.sleepItems.get(0));
        assertItem(R.string.sleep_bounds_wake, 0, entry.sleepItems.get(1));
        assertItem(R.string.sleep_bounds_deep, 100 * (52 / 269f) * 0.2f, entry.sleepItems.get(2));
        assertItem(R.string.sleep_bounds_late, 0.18f * 120, entry.sleepItems.get(3));
        // The four expected values sum to about 61.5 (36 + 0 + 3.87 + 21.6), and 100 minus that
        // rounds to 39.
        assertEquals(39, entry.score);
    }

    private static void assertItem(int resId, float value, SleepEntry.SleepItem item) {
        assertEquals(resId, item.resId);
        // The tolerance absorbs float rounding in the computed values.
        assertEquals(value, item.value, 0.001f);
    }

    @Test
    public void unpacksHighestBitsFirst() {
        byte[] record = new byte[360];
        // 0xB4 is 10 11 01 00, so minutes 0 to 3 are 2, 3, 1, 0; 0xFF makes the last four minutes
        // all 3.
        record[0] = (byte) 0xB4;
        record[359] = (byte) 0xFF;
        byte[] minutes = SleepEntry.transData(record);

        assertEquals(1440, minutes.length);
        assertArrayEquals(new byte[]{2, 3, 1, 0}, new byte[]{minutes[0], minutes[1], minutes[2], minutes[3]});
        assertArrayEquals(new byte[]{3, 3, 3, 3}, new byte[]{minutes[1436], minutes[1437], minutes[1438], minutes[1439]});
    }

    @Test
    public void rejectsNights() {
        // A 1 at 700 starts sleep that never ends; 3s every 100 minutes keep it from being silent.
        byte[] minutes = new byte[1440];
        minutes[700] = 1;
        mark(minutes, 3, 800, 1200, 100);
        SleepEntry noEnd = new SleepEntry(pack(minutes), false, null);
        assertEquals(SleepEntry.REASON_NO_END, noEnd.reason);
        // With no end found, the end index is 21 * 60 + 30 = 1290, which is 09:30 from the noon
        // origin.
        assertArrayEquals(new int[]{700, 21 * 60 + 30, 0}, noEnd.index);
        assertTrue(noEnd.isFake);

        // 21 stirs between two sleep spans join them into one night with too much waking.
        minutes = new byte[1440];
        mark(minutes, 2, 620, 640, 20);
        minutes[700] = 3;
        // Every 5 minutes from 800 to 900 inclusive gives the 21 stirs.
        mark(minutes, 2, 800, 900, 5);
        minutes[950] = 3;
        mark(minutes, 2, 1050, 1060, 10);
        SleepEntry moreWake = new SleepEntry(pack(minutes), false, null);
        assertEquals(SleepEntry.REASON_MORE_WAKE, moreWake.reason);
        assertFalse(moreWake.isInvalid);

        // An all-zero record has no activity at all and is rejected as silent.
        SleepEntry silent = new SleepEntry(new byte[360], false, null);
        assertEquals(SleepEntry.REASON_MORE_SILENT, silent.reason);
        assertTrue(silent.isFake);

        // A record other than 360 bytes is not analysed, so index and sleepItems stay null.
        // SleepReport relies on this.
        SleepEntry wrongLength = new SleepEntry(new byte[359], false, null);
        assertNull(wrongLength.index);
        assertNull(wrongLength.sleepItems);
        assertFalse(wrongLength.isInvalid);
    }
}
