/*
 * Keeps POI category state in the "map_poi" SharedPreferences: which categories the loaded maps
 * contain, which ones the user has enabled, and a changed flag. ensureAnalyzed fingerprints the
 * map files. Only when that fingerprint differs from the stored one does it open each map with
 * mapsforge and classify its POI tags into categories. tileFingerprint joins the map fingerprint
 * with every category's on/off state into a cache key. enabledThemeCategories chooses which
 * render-theme layers contribute categories. consumeChanged reads and clears the flag that
 * saveEnabled and mapReplaced set.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.mapsforge.core.model.Tag;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

/** Stores which POI categories the user wants to see and which categories the map files contain. */
final class PoiPreferences {
    static final String PREFS = "map_poi";
    static final String FUEL = "fuel";
    static final String CHARGING = "charging_station";
    static final String SHOP = "shop";
    static final String FOOD = "food";
    static final String ACCOMMODATION = "accommodation";
    static final String TOURISM = "tourism";
    static final String EMERGENCY = "emergency";
    static final String MONEY = "money";
    static final String ENTERTAINMENT = "entertainment";
    static final String PARKING = "parking";
    static final String TRANSPORT = "public_transport";
    static final String MISC = "misc";
    static final String MOUNTAIN = "mountain";
    private static final String AVAILABLE = "available";
    private static final String FINGERPRINT = "fingerprint";
    private static final String CHANGED = "changed";
    /**
     * Fixes both the display order and the set of categories that are saved and fingerprinted.
     */
    private static final List<String> ORDER = List.of(FUEL, CHARGING, PARKING, FOOD, SHOP,
            TOURISM, ACCOMMODATION, EMERGENCY, TRANSPORT, MONEY, ENTERTAINMENT, MISC, MOUNTAIN);
    /**
     * Layer ids whose visibility follows a user setting; layers with other ids are always
     * included.
     */
    private static final Set<String> CONTROLLED_THEME_CATEGORIES = Set.of(
            "accommodation", "money", "entertainment",
            "food", "emergency", "fuel", "charging_station", "parking", "misc",
            "mountain_pass", "mountain_peak", "public_transport", "shop", "attraction", "view");

    /**
     * The stored set is filtered and ordered by ORDER and is empty before any analysis has been
     * stored.
     */
    static List<String> available(Context context) {
        Set<String> found = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(AVAILABLE, Set.of());
        List<String> result = new ArrayList<>();
        for (String category : ORDER) {
            if (found.contains(category)) result.add(category);
        }
        return result;
    }

    /**
     * An explicit "show_" key wins. Otherwise keys under older names supply the value. For parking
     * that key is the same one, so it only gives the default true. Every other category defaults
     * to off.
     */
    static boolean isEnabled(Context context, String category) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "show_" + category;
        if (prefs.contains(key)) return prefs.getBoolean(key, false);
        if (PARKING.equals(category)) return prefs.getBoolean("show_parking", true);
        if (ACCOMMODATION.equals(category)) return prefs.getBoolean("show_hotel", false);
        if (EMERGENCY.equals(category)) return prefs.getBoolean("show_hospital", false);
        if (MISC.equals(category)) return prefs.getBoolean("show_school", false);
        if (TRANSPORT.equals(category)) return prefs.getBoolean("show_transport", false);
        if (CHARGING.equals(category)) return prefs.getBoolean("show_charging", false);
        return false;
    }

    /**
     * Every category in ORDER is written, so one missing from enabled becomes false. isEnabled
     * still reads the old values, because nothing is applied until the end.
     */
    static void saveEnabled(Context context, Set<String> enabled) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        boolean renderRelevantChange = false;
        for (String category : ORDER) {
            boolean oldValue = isEnabled(context, category);
            boolean newValue = enabled.contains(category);
            renderRelevantChange |= oldValue != newValue;
            e.putBoolean("show_" + category, newValue);
        }
        // The flag is raised only when at least one category actually flipped.
        if (renderRelevantChange) e.putBoolean(CHANGED, true);
        e.apply();
    }

    /**
     * Read-and-clear: a true result is returned once per raised flag.
     */
    static boolean consumeChanged(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean changed = prefs.getBoolean(CHANGED, false);
        if (changed) prefs.edit().putBoolean(CHANGED, false).apply();
        return changed;
    }

    /** Analyzes changed map files and returns the current renderer cache-key component. */
    static String ensureAnalyzed(Context context, List<Uri> maps) {
        try {
            // The suffix is part of the stored value, so a stored fingerprint without it never
            // matches.
            String fingerprint = fingerprint(context, maps) + "|theme2";
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (fingerprint.equals(prefs.getString(FINGERPRINT, ""))) return fingerprint;
            // The set is rebuilt from nothing, so categories of removed maps disappear.
            Set<String> available = new HashSet<>();
            for (Uri map : maps) analyzeMap(context, map, available);
            // A worker stopped with shutdownNow (onDestroy of MapActivity and PoiSettingsActivity)
            // is interrupted, which closes the channel MapFile reads (ClosedByInterruptException),
            // so analyzeMap found nothing in the maps it had left. That set is not stored as the
            // maps' analysis; the next call analyzes them again.
            if (Thread.currentThread().isInterrupted()) return "";
            prefs.edit().putString(FINGERPRINT, fingerprint).putStringSet(AVAILABLE, available).apply();
            return fingerprint;
        } catch (Exception ignored) {
            // A failure yields "", and tileFingerprint turns that into an empty key.
            return "";
        }
    }

    /**
     * Only raises the flag; whether the maps are re-analyzed is still decided by the fingerprint.
     */
    static void mapReplaced(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(CHANGED, true).apply();
    }

    /** Returns a cache-relevant key for the current maps and POI settings. */
    static String tileFingerprint(Context context, String mapFingerprint) {
        if (mapFingerprint.isEmpty()) return "";
        // For example, "M|theme2|renderer082|fuel=true|charging_station=false|…" ends with one
        // entry for each of the 13 categories in ORDER.
        StringBuilder fingerprint = new StringBuilder(mapFingerprint).append("|renderer082");
        for (String category : ORDER) {
            fingerprint.append('|').append(category).append('=')
                    .append(isEnabled(context, category));
        }
        return fingerprint.toString();
    }

    private static void analyzeMap(Context context, Uri map, Set<String> out) {
        FileInputStream input = null;
        MapFile mapFile = null;
        try {
            InputStream raw = context.getContentResolver().openInputStream(map);
            // MapFile is built from a FileInputStream, so content served as any other stream is
            // closed and adds nothing.
            if (!(raw instanceof FileInputStream)) {
                if (raw != null) raw.close();
                return;
            }
            input = (FileInputStream) raw;
            mapFile = new MapFile(input);
            Tag[] tags = mapFile.getMapFileInfo().poiTags;
            if (tags == null) return;
            for (Tag tag : tags) classify(tag, out);
        } catch (Exception ignored) {
            // An unreadable map contributes no categories.
        } finally {
            try {
                // Once MapFile exists only it is closed; input is closed directly only when
                // construction failed.
                if (mapFile != null) mapFile.close();
                else if (input != null) input.close();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Tags are lowercased and matched as "key=value", so one tag can add several categories.
     * tourism=hotel adds both ACCOMMODATION and TOURISM, and the substring test adds PARKING for
     * amenity=bicycle_parking.
     */
    private static void classify(Tag tag, Set<String> out) {
        String key = tag.key == null ? "" : tag.key.toLowerCase(Locale.ROOT);
        String value = tag.value == null ? "" : tag.value.toLowerCase(Locale.ROOT);
        String pair = key + "=" + value;
        if (pair.contains("charging_station")) out.add(CHARGING);
        if (pair.contains("amenity=fuel")) out.add(FUEL);
        if (key.equals("shop")) out.add(SHOP);
        if (pair.matches(".*amenity=(restaurant|cafe|fast_food|food_court|pub|bar|biergarten).*")) out.add(FOOD);
        if (pair.matches(".*(tourism=(hotel|hostel|motel|guest_house|chalet|camp_site|caravan_site|alpine_hut|wilderness_hut)|amenity=shelter).*")) out.add(ACCOMMODATION);
        if (pair.matches(".*amenity=(hospital|clinic|doctors|pharmacy|police|fire_station|embassy).*")) out.add(EMERGENCY);
        if (pair.matches(".*amenity=(bank|atm).*")) out.add(MONEY);
        if (pair.matches(".*amenity=(cinema|theatre).*")) out.add(ENTERTAINMENT);
        if (pair.contains("parking")) out.add(PARKING);
        if (key.equals("public_transport") || pair.matches(".*(highway=bus_stop|amenity=bus_station|railway=(station|halt|tram_stop)|station=(light_rail|subway)|aeroway=(aerodrome|airport|helipad)).*")) out.add(TRANSPORT);
        if (pair.matches(".*(amenity=(school|kindergarten|college|university|post_box|post_office|telephone|toilets|library|drinking_water|recycling|fountain|bicycle_rental)|leisure=(playground|water_park|slipway)|sport=).*")) out.add(MISC);
        if (pair.matches(".*(natural=(peak|saddle)|mountain_pass=yes).*")) out.add(MOUNTAIN);
        if (key.equals("tourism") || key.equals("historic") || pair.matches(".*(man_made=(windmill|lighthouse)|amenity=place_of_worship|building=(church|cathedral|chapel)).*")) out.add(TOURISM);
    }

    /**
     * Layer ids are lowercased before lookup. A controlled layer adds its categories only when its
     * mapped setting is on.
     */
    static Set<String> enabledThemeCategories(Context context, XmlRenderThemeStyleMenu style) {
        Set<String> categories = new HashSet<>();
        for (XmlRenderThemeStyleLayer layer : style.getLayers().values()) {
            String id = layer.getId().toLowerCase(Locale.ROOT);
            if (!CONTROLLED_THEME_CATEGORIES.contains(id) || themeCategoryEnabled(context, id)) {
                categories.addAll(layer.getCategories());
            }
        }
        return categories;
    }

    /**
     * Every id in CONTROLLED_THEME_CATEGORIES has a case here. "attraction" and "view" follow
     * TOURISM, and both mountain ids follow MOUNTAIN.
     */
    private static boolean themeCategoryEnabled(Context context, String id) {
        switch (id) {
            case "fuel": return isEnabled(context, FUEL);
            case "charging_station": return isEnabled(context, CHARGING);
            case "parking": return isEnabled(context, PARKING);
            case "food": return isEnabled(context, FOOD);
            case "shop": return isEnabled(context, SHOP);
            case "attraction":
            case "view": return isEnabled(context, TOURISM);
            case "accommodation": return isEnabled(context, ACCOMMODATION);
            case "emergency": return isEnabled(context, EMERGENCY);
            case "public_transport": return isEnabled(context, TRANSPORT);
            case "misc": return isEnabled(context, MISC);
            case "money": return isEnabled(context, MONEY);
            case "entertainment": return isEnabled(context, ENTERTAINMENT);
            case "mountain_pass":
            case "mountain_peak": return isEnabled(context, MOUNTAIN);
            default: return false;
        }
    }

    /**
     * Each map adds its Uri, its length and modification time when a DocumentFile is available,
     * and a SHA-256 of its first 64 KiB, ending with ';'. The map order therefore changes the
     * result.
     */
    private static String fingerprint(Context context, List<Uri> maps) throws Exception {
        StringBuilder result = new StringBuilder();
        for (Uri map : maps) {
            DocumentFile file = DocumentFile.fromSingleUri(context, map);
            result.append(map).append('|');
            if (file != null) result.append(file.length()).append('|')
                    .append(file.lastModified()).append('|');
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = context.getContentResolver().openInputStream(map)) {
                if (input != null) {
                    byte[] buffer = new byte[8192];
                    // Beyond the first 64 KiB, a content change registers only through length or
                    // modification time.
                    int remaining = 64 * 1024;
                    while (remaining > 0) {
                        int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
                        // A file shorter than the limit ends the loop early and hashes only what
                        // it has.
                        if (read < 0) break;
                        digest.update(buffer, 0, read);
                        remaining -= read;
                    }
                }
            }
            for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value));
            result.append(';');
        }
        return result.toString();
    }

    private PoiPreferences() {}
}
