/*
 * Streams a GPX document through a namespace-aware pull parser and hands each waypoint to a
 * visitor as soon as its wpt end tag is reached, without building a tree. read checks that the
 * first element is gpx and then sends every later wpt start tag to readWaypoint, which fills a
 * Waypoint and descends into readCache for a nested cache element. readCache hands attributes,
 * logs and travelbugs to their own loops. All of these methods share one parser: each advances it
 * to its element's end tag and calls skip for unknown children, so the caller resumes with the
 * next sibling. Missing or unparsable values become empty strings or fixed fallback numbers
 * instead of errors.
 */
package dk.alrino.cachedb;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

final class GpxReader {
	/**
	 * Receives waypoints in document order; an exception thrown here propagates out of read and
	 * stops parsing.
	 */
	interface Visitor {
		void accept(Waypoint waypoint) throws Exception;
	}

	/**
	 * Text fields default to empty strings so consumers need no null checks; latitude and
	 * longitude become NaN when lat or lon is missing or not numeric, and cache stays null when
	 * there is no cache child.
	 */
	static final class Waypoint {
		String code = "";
		String name = "";
		String description = "";
		String type = "";
		String url = "";
		String date = "";
		double latitude;
		double longitude;
		Cache cache;
	}

	/**
	 * Defaults apply when the element or attribute is absent: available stays true, difficulty and
	 * terrain stay 1, and the lists stay empty.
	 */
	static final class Cache {
		String id = "";
		String name = "";
		String owner = "";
		String placedBy = "";
		String type = "";
		String container = "";
		String country = "";
		String state = "";
		String shortDescription = "";
		String longDescription = "";
		String hints = "";
		boolean available = true;
		boolean archived;
		boolean premium;
		double difficulty = 1;
		double terrain = 1;
		int favorites;
		final List<Attribute> attributes = new ArrayList<>();
		final List<Log> logs = new ArrayList<>();
		final List<Bug> bugs = new ArrayList<>();
	}

	record Attribute(int id, boolean positive) {
	}

	record Log(long id, String date, String time, String type, String finder, String text) {
	}

	record Bug(String id, String ref, String name) {
	}

	static void read(InputStream input, Visitor visitor) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces processed, getName returns the local name, so prefixed elements still
		// match the plain names in the switches below.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(input, "UTF-8");
		boolean root = false;
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Only the first start tag is checked, so a document with another root fails before
			// any visitor call.
			if (!root) {
				if (!"gpx".equals(parser.getName())) throw AppError.argument(R.string.error_not_a_gpx_document);
				root = true;
				continue;
			}
			if ("wpt".equals(parser.getName())) {
				// The visitor runs before parsing resumes, so a failure there leaves the rest of
				// the stream unread.
				visitor.accept(readWaypoint(parser));
			}
		}
		// Reached only when the stream contained no start tag at all, such as an empty document.
		if (!root) throw AppError.argument(R.string.error_empty_gpx_document);
	}

	private static Waypoint readWaypoint(XmlPullParser parser) throws Exception {
		Waypoint waypoint = new Waypoint();
		// Attributes must be read while the parser still sits on the wpt start tag; a missing lat
		// yields an empty string, which number turns into NaN.
		waypoint.latitude = number(value(parser, "lat"), Double.NaN);
		waypoint.longitude = number(value(parser, "lon"), Double.NaN);
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			// Breaking here leaves the parser on the wpt end tag for read's loop to continue from.
			if (parser.getEventType() == XmlPullParser.END_TAG && "wpt".equals(parser.getName())) break;
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			switch (parser.getName()) {
				// The name element supplies the code and is trimmed, while urlname supplies the
				// human-readable name.
				case "name" -> waypoint.code = parser.nextText().trim();
				case "desc" -> waypoint.description = parser.nextText();
				// Keeps only the date part of a timestamp, e.g. YYYY-MM-DDThh:mm:ssZ becomes
				// YYYY-MM-DD.
				case "time" -> waypoint.date = date(parser.nextText());
				case "type" -> waypoint.type = parser.nextText();
				case "urlname" -> waypoint.name = parser.nextText();
				case "url" -> waypoint.url = parser.nextText();
				case "cache" -> waypoint.cache = readCache(parser);
				default -> skip(parser);
			}
		}
		return waypoint;
	}

	private static Cache readCache(XmlPullParser parser) throws Exception {
		Cache cache = new Cache();
		cache.id = value(parser, "id");
		// Any value other than false, in any letter case, counts as available, including a missing
		// attribute; archived and premium instead need an explicit true.
		cache.available = !"false".equalsIgnoreCase(value(parser, "available"));
		cache.archived = "true".equalsIgnoreCase(value(parser, "archived"));
		cache.premium = "true".equalsIgnoreCase(value(parser, "members"));
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.END_TAG && "cache".equals(parser.getName())) break;
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			switch (parser.getName()) {
				case "name" -> cache.name = parser.nextText();
				case "owner" -> cache.owner = parser.nextText();
				case "placed_by" -> cache.placedBy = parser.nextText();
				case "type" -> cache.type = parser.nextText();
				case "container" -> cache.container = parser.nextText();
				case "country" -> cache.country = parser.nextText();
				case "state" -> cache.state = parser.nextText();
				case "short_description" -> cache.shortDescription = parser.nextText();
				case "long_description" -> cache.longDescription = parser.nextText();
				case "encoded_hints" -> cache.hints = parser.nextText();
				// A missing or non-numeric value gives 1 rather than leaving an earlier value.
				case "difficulty" -> cache.difficulty = number(parser.nextText(), 1);
				case "terrain" -> cache.terrain = number(parser.nextText(), 1);
				// Both spellings are accepted, and the cast truncates, so 3.7 becomes 3.
				case "favorite_points", "favoritepoints" -> cache.favorites = (int) number(parser.nextText(), 0);
				// Each helper consumes up to its own end tag, so this loop continues with the next
				// sibling.
				case "attributes" -> readAttributes(parser, cache);
				case "logs" -> readLogs(parser, cache);
				case "travelbugs" -> readBugs(parser, cache);
				default -> skip(parser);
			}
		}
		return cache;
	}

	private static void readAttributes(XmlPullParser parser, Cache cache) throws Exception {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.END_TAG && "attributes".equals(parser.getName())) break;
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			if (!"attribute".equals(parser.getName())) {
				skip(parser);
				continue;
			}
			// A missing or non-numeric id becomes -1 and is dropped below, as is 0.
			int id = (int) number(value(parser, "id"), -1);
			// Only an inc of exactly 0 marks the attribute negative; a missing inc counts as
			// positive.
			boolean positive = !"0".equals(value(parser, "inc"));
			// Consumes the attribute's text so the parser ends on its end tag; the text itself is
			// discarded.
			parser.nextText();
			if (id > 0) cache.attributes.add(new Attribute(id, positive));
		}
	}

	private static void readLogs(XmlPullParser parser, Cache cache) throws Exception {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.END_TAG && "logs".equals(parser.getName())) break;
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			if (!"log".equals(parser.getName())) {
				skip(parser);
				continue;
			}
			// A missing or non-numeric id gives 0, so the log is still parsed to its end tag but
			// not stored.
			long id = (long) number(value(parser, "id"), 0);
			String date = "";
			String time = "";
			String type = "";
			String finder = "";
			String text = "";
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.END_TAG && "log".equals(parser.getName())) break;
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				switch (parser.getName()) {
					case "date" -> {
						// Date and time come from one timestamp, e.g. YYYY-MM-DDThh:mm:ss yields
						// YYYY-MM-DD and hh:mm:ss.
						String value = parser.nextText();
						date = date(value);
						time = time(value);
					}
					case "type" -> type = parser.nextText();
					case "finder" -> finder = parser.nextText();
					case "text" -> text = parser.nextText();
					default -> skip(parser);
				}
			}
			if (id > 0) cache.logs.add(new Log(id, date, time, type, finder, text));
		}
	}

	private static void readBugs(XmlPullParser parser, Cache cache) throws Exception {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.END_TAG && "travelbugs".equals(parser.getName())) break;
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			if (!"travelbug".equals(parser.getName())) {
				skip(parser);
				continue;
			}
			String id = value(parser, "id");
			String ref = value(parser, "ref");
			String name = "";
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.END_TAG && "travelbug".equals(parser.getName())) break;
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				if ("name".equals(parser.getName())) {
					name = parser.nextText();
				} else {
					skip(parser);
				}
			}
			// Travel bugs are stored even when id, ref or name is empty.
			cache.bugs.add(new Bug(id, ref, name));
		}
	}

	// Skips the current element including all nested elements.
	private static void skip(XmlPullParser parser) throws Exception {
		// Depth starts at 1 because the parser is on the start tag being skipped; it stops on the
		// matching end tag, or at document end for truncated input.
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}
	}

	/**
	 * Turns a missing attribute into an empty string, which number then rejects so the caller's
	 * fallback applies.
	 */
	private static String value(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? "" : value;
	}

	/**
	 * Any parse failure, such as empty or non-numeric text, returns the fallback instead of
	 * throwing.
	 */
	private static double number(String value, double fallback) {
		try {
			return Double.parseDouble(value);
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Strings shorter than ten characters are returned unchanged.
	 */
	private static String date(String value) {
		return value.length() >= 10 ? value.substring(0, 10) : value;
	}

	private static String time(String value) {
		// Takes characters 11 to 18, the hh:mm:ss after the separator; shorter input gives an
		// empty string rather than a partial time.
		return value.length() >= 19 ? value.substring(11, 19) : "";
	}

	private GpxReader() {
	}
}
