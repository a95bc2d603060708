/*
 * Reads the record file named by the first argument, analyses it with SleepEntry without storing
 * it, and prints the night's bounds, stage minutes, wake count, reason, score and each scoring
 * item. A null index is taken to mean the record was not analysed; the tests show this for a
 * 359-byte record.
 */
import com.belvavio.air.R;
import com.belvavio.air.club.SleepEntry;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Prints one night's sleep report from a 360-byte record file:
 * java -cp target/classes examples/SleepReport.java examples/night.bin
 */
public class SleepReport {

    public static void main(String[] args) throws Exception {
        byte[] data = Files.readAllBytes(Path.of(args[0]));
        // Passing false and a null database keeps this entry out of storage; DbutilsTest stores
        // entries only when it passes true with a Dbutils.
        SleepEntry entry = new SleepEntry(data, false, null);
        if (entry.index == null) {
            System.out.println("Not analysed: a record holds 360 bytes, this one " + data.length);
            return;
        }
        System.out.println("Sleep " + entry.startTime + " - " + entry.endTime);
        // The durations are held in seconds (the tests expect lightTime of 62 * 60), so dividing
        // by 60 prints whole minutes and drops any remainder.
        System.out.println("Light " + entry.lightTime / 60 + " min, deep " + entry.deepTime / 60
                + " min, wake " + entry.wakeTime / 60 + " min, woke " + entry.wakeCount + " times");
        System.out.println("Reason " + entry.reason + ", score " + entry.score);
        for (SleepEntry.SleepItem item : entry.sleepItems) {
            // Each item value is printed after a minus sign, as a deduction.
            System.out.printf("  -%.1f %s%n", item.value, resourceName(item.resId));
        }
    }

    /**
     * Scans the public static int fields of R.string by reflection and returns the name of the
     * first one whose value equals resId, or the number itself as text when none matches.
     */
    private static String resourceName(int resId) throws IllegalAccessException {
        for (Field field : R.string.class.getFields()) {
            if (field.getInt(null) == resId) {
                return field.getName();
            }
        }
        return String.valueOf(resId);
    }
}
