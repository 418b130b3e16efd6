/*
 * Turns a text coordinate into a two-element {latitude, longitude} array of decimal degrees. The
 * hemisphere-letter degrees and decimal-minutes form is tried first, then a pair of signed decimal
 * degrees. Both forms accept a comma as the decimal mark, and both results pass one shared range
 * check before they are returned.
 */
package dk.alrino.cachedb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses degrees/decimal-minute coordinates or signed decimal degrees. */
final class CoordinateParser {
	/**
	 * Example: "N 55° 40,5 E 012 34.5" gives lat 55 + 40.5/60 = 55.675 and lon 12 + 34.5/60 =
	 * 12.575. A minutes value such as 75 still matches this pattern and is rejected later in
	 * checked.
	 */
	private static final Pattern DMM = Pattern.compile(
			"(?i)^\\s*([NS])\\s*(\\d{1,2})\\s*[°º]?\\s*(\\d{1,2}(?:[.,]\\d+)?)"
					+ "\\s*[,;/ ]+\\s*([EW])\\s*(\\d{1,3})\\s*[°º]?\\s*(\\d{1,2}(?:[.,]\\d+)?)\\s*$");
	/**
	 * Only a semicolon or spaces may separate the two numbers, because a comma may be the decimal
	 * mark.
	 */
	private static final Pattern DECIMAL = Pattern.compile(
			"^\\s*([+-]?\\d{1,2}(?:[.,]\\d+)?)\\s*[; ]+\\s*([+-]?\\d{1,3}(?:[.,]\\d+)?)\\s*$");
	private CoordinateParser() {}
	static double[] parse(String text) {
		// Null is matched as an empty string, so it fails both patterns and ends in the
		// invalid-coordinates error.
		Matcher m = DMM.matcher(text == null ? "" : text);
		if (m.matches()) {
			double lat = number(m.group(2)) + number(m.group(3)) / 60d;
			double lon = number(m.group(5)) + number(m.group(6)) / 60d;
			// The sign is applied after the minutes are added, so S 10° 30 gives -10.5 and not
			// -9.5.
			if (m.group(1).equalsIgnoreCase("S")) lat = -lat;
			if (m.group(4).equalsIgnoreCase("W")) lon = -lon;
			return checked(lat, lon, number(m.group(3)), number(m.group(6)));
		}
		Matcher decimal = DECIMAL.matcher(text == null ? "" : text);
		// Decimal input has no minutes fields, so zero is passed and the minutes checks always
		// pass.
		if (decimal.matches()) return checked(number(decimal.group(1)), number(decimal.group(2)), 0d, 0d);
		throw AppError.argument(R.string.error_invalid_coordinates);
	}
	private static double number(String value) {
		return Double.parseDouble(value.replace(',', '.'));
	}
	private static double[] checked(double lat, double lon, double latMinutes, double lonMinutes) {
		// Decimal-minute fields must stay below 60; decimal fields may also be signed.
		if (Math.abs(lat) > 90d || Math.abs(lon) > 180d || latMinutes >= 60d || lonMinutes >= 60d) {
			throw AppError.argument(R.string.error_coordinates_outside_range);
		}
		return new double[] {lat, lon};
	}
}
