/*
 * Formats a byte count as text: it divides by 1024 until the value drops below 1024 or reaches TB,
 * then prints one decimal place.
 */
package de.zentelix.simpleutils;

import java.util.Locale;

public class ByteUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * A byte count as short text, such as "1.5 MB".
     */
    public static String convertToStringRepresentation(long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Below 1024 the exact count prints with no decimals. For example, 512 gives "512 B" and
        // 1536 gives "1.5 KB".
        if (unit == 0) {
            return bytes + " B";
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }
}
