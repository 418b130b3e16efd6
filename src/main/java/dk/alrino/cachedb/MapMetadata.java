/*
 * Stores a country, region and download source for each map URI as JSON in a private preferences
 * file, and uses them with CountryMapNames file-name matching to decide whether a map covers a
 * country and region. Missing or unreadable entries read back as blank fields, not null.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class MapMetadata {
    private static final String PREFS = "map_metadata";

    static void save(Context context, Uri map, String country, String region, String source) {
        try {
            JSONObject value = new JSONObject();
            value.put("country", country != null ? country : "");
            value.put("region", region != null ? region : "");
            value.put("source", source != null ? source : "");
            // commit writes synchronously, so a read right after save sees the value; any failure
            // is silently dropped.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(map.toString(), value.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    static Info read(Context context, Uri map) {
        try {
            JSONObject value = new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(map.toString(), "{}"));
            // optString yields an empty string for missing keys, and the {} default covers maps
            // that were never saved.
            return new Info(value.optString("country"), value.optString("region"), value.optString("source"));
        } catch (Exception ignored) {
            return new Info("", "", "");
        }
    }

    // Derives country and region from a download path: /maps/v5/<area>/<country>/<region>.map
    // or /maps/v5/<...>/<country>.map.
    static Info fromDownload(String source) {
        try {
            String path = Uri.parse(source).getPath();
            if (path == null || !path.startsWith("/maps/v5/")) return new Info("", "", source);
            // For /maps/v5/europe/germany/bayern.map the parts are europe, germany and bayern.map,
            // giving country germany and region bayern; /maps/v5/europe/denmark.map gives country
            // denmark and no region.
            String[] parts = path.substring("/maps/v5/".length()).split("/");
            String file = Uri.decode(parts[parts.length - 1]).replaceFirst("(?i)\\.map$", "");
            String country = parts.length >= 3 ? Uri.decode(parts[1]) : file;
            String region = parts.length >= 3 ? file : "";
            return new Info(country, region, source);
        } catch (Exception ignored) {
            return new Info("", "", source);
        }
    }

    static boolean belongsTo(Context context, Uri map, String country, String region) {
        String fileName = DocumentFile.fromSingleUri(context, map).getName();
        return belongsTo(context, map, fileName, country, region);
    }

    static boolean belongsTo(Context context, Uri map, String fileName, String country, String region) {
        Info metadata = read(context, map);
        String source = metadata.source();
        int sourceSlash = source.lastIndexOf('/');
        if (sourceSlash >= 0) source = source.substring(sourceSlash + 1);
        boolean fileMatches = CountryMapNames.matches(country, fileName)
                || CountryMapNames.matches(country, source);
        // Without a stored country, the file or source name decides, or the normalized region
        // inside the normalized file name, such as region Bayern in bayern-latest.map.
        if (metadata.country().isBlank())
            return fileMatches || region != null && !region.isBlank() && norm(fileName).contains(norm(region));
        // A stored country that shares no alias with the requested one rules the map out, even
        // when the file name matches.
        if (!countrySame(metadata.country(), country)) return false;
        if (fileMatches) return true;
        // A blank region on either side counts as a match, so a whole-country map belongs to any
        // of its regions.
        return metadata.region().isBlank() || region == null || region.isBlank() || same(metadata.region(), region);
    }

    static boolean same(String left, String right) {
        return norm(left).equals(norm(right));
    }

    static boolean countrySame(String left, String right) {
        Set<String> leftAliases = CountryMapNames.aliases(left);
        Set<String> rightAliases = CountryMapNames.aliases(right);
        for (String alias : leftAliases) if (rightAliases.contains(alias)) return true;
        return false;
    }

    // Lower-cases, strips diacritics and keeps only ASCII letters and digits.
    static String norm(String value) {
        if (value == null) return "";
        // Île-de-France becomes île-de-france, NFD splits off the accent, which is then removed,
        // and dropping the dashes leaves iledefrance.
        return Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").replaceAll("[^a-z0-9]", "");
    }

    private MapMetadata() {
    }

    record Info(String country, String region, String source) {
    }
}
