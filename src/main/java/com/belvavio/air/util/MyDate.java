/*
 * Gives yesterday's date by subtracting one day from the current default-zone time, so month and
 * year borders roll back correctly.
 */
package com.belvavio.air.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MyDate {

    /**
     * Yesterday's date as yyyy-MM-dd.
     */
    public static String getYesterDay() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        // Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }
}
