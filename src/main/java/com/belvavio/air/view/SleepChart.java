/*
 * Zero-pads clock components to two digits for chart labels.
 */
package com.belvavio.air.view;

public class SleepChart {

    /**
     * An hour as two digits: 1 gives "01".
     */
    public static String transformH(int hour) {
        // Only 0 to 9 gain a leading zero; 100 or more comes out with three digits.
        return (hour < 10 ? "0" : "") + hour;
    }

    /**
     * A minute as two digits: 5 gives "05".
     */
    public static String transformM(int minute) {
        // Minutes follow the same padding rule as hours.
        return transformH(minute);
    }
}
