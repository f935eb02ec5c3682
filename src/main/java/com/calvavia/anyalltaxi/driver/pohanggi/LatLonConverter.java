/*
 * Converts degrees to whole milliseconds of arc and back, and formats degrees with seven decimals.
 * For example 36.0 degrees becomes 36 × 3,600,000 = 129,600,000, and getDoubleX(129600000) gives
 * 36.0 back.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import java.util.Locale;

public class LatLonConverter {
    public static int getIntegerX(double x) {
        // Adding 0.5 before the cast rounds positive values to the nearest unit: 1.0000001 gives
        // 3600000.36 + 0.5 = 3600000.86, which truncates to 3600000.
        return (int) (x * 3600 * 1000 + 0.5);
    }

    public static int getIntegerY(double y) {
        return (int) (y * 3600 * 1000 + 0.5);
    }

    public static String getStringX(double x) {
        // Locale.getDefault sets the decimal separator, so some locales print a comma.
        return String.format(Locale.getDefault(), "%.7f", x);
    }

    public static String getStringY(double y) {
        return String.format(Locale.getDefault(), "%.7f", y);
    }

    public static double getDoubleX(int x) {
        return (double) x / 3600 / 1000;
    }

    public static double getDoubleY(double y) {
        // Takes a double, so the division stays in floating point.
        return y / 3600 / 1000;
    }
}
