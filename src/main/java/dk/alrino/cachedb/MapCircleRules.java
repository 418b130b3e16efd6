/*
 * Decides which caches and waypoints get a fixed 161-metre circle on the map and converts that
 * radius into pixels for a given latitude and map size.
 */
package dk.alrino.cachedb;

import java.util.Locale;

final class MapCircleRules {
    static final double RADIUS_METERS = 161d;
    static final int STROKE_COLOR = 0xA6E53935, FILL_COLOR = 0x24FF0000;
    private static final double EARTH_CIRCUMFERENCE_METERS = 4.007501668557849E7;
    private MapCircleRules() {}
    /**
     * Type codes are trimmed and case-insensitive; "T" is always included, the listed others only
     * when corrected, null or anything else never.
     */
    static boolean includes(String cacheType, boolean corrected) { if (cacheType == null) return false; return switch (cacheType.trim().toUpperCase(Locale.ROOT)) {
        case "T" -> true; case "M","U","B","I","Y" -> corrected; default -> false; }; }
    static boolean includes(String type, boolean corrected, boolean waypoint) {
        // For waypoints the corrected flag is ignored; only final locations and physical stages
        // count.
        if (!waypoint) return includes(type, corrected);
        if (type == null) return false; return switch (type.trim().toUpperCase(Locale.ROOT)) { case "FINAL LOCATION","PHYSICAL STAGE" -> true; default -> false; };
    }
    /**
     * Metres per pixel shrink with the cosine of latitude. With mapSize 67108864 at the equator,
     * mpp is about 0.597 and the radius about 270 px; at latitude 60 it is about 539 px. A
     * non-positive size, a non-finite latitude or a non-positive mpp gives 0.
     */
    static double radiusPixels(double latitude, long mapSize) { if (mapSize <= 0 || !Double.isFinite(latitude)) return 0; double mpp = EARTH_CIRCUMFERENCE_METERS * Math.cos(Math.toRadians(latitude)) / mapSize; return mpp > 0 ? RADIUS_METERS / mpp : 0; }
}
