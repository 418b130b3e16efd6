/*
 * Formats a latitude and longitude as hemisphere letter, whole degrees and minutes with three
 * decimals, joined by two spaces. Locale.US keeps the decimal point a dot.
 */
package dk.alrino.cachedb;

import java.util.Locale;

public final class CoordinateFormatter {
    public static String format(double latitude, double longitude) {
        return one(latitude, true) + "  " + one(longitude, false);
    }

    private static String one(double value, boolean latitude) {
        char hemisphere;
        if (latitude) {
            hemisphere = value < 0 ? 'S' : 'N';
        } else {
            hemisphere = value < 0 ? 'W' : 'E';
        }
        double absolute = Math.abs(value);
        int degrees = (int) Math.floor(absolute);
        double minutes = (absolute - degrees) * 60;
        // Rounding to thousandths can reach 60, as for 12.9999999. That is carried into the
        // degrees, which prints 13° 00.000 instead of 12° 60.000.
        minutes = Math.round(minutes * 1000.0) / 1000.0;
        if (minutes >= 60.0) {
            degrees++;
            minutes = 0.0;
        }
        String pattern = latitude ? "%c %02d° %06.3f" : "%c %03d° %06.3f";
        return String.format(Locale.US, pattern, hemisphere, degrees, minutes);
    }

    private CoordinateFormatter() {
    }
}
