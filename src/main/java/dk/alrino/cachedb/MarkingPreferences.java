/*
 * Stores marker colours and custom colour rules in one private SharedPreferences store. Fixed
 * colours are read per key, with resource-based fallbacks. Rules are kept as a JSON array string
 * that rules and saveRules convert to and from Rule records, in order. mapFrameColor combines
 * flags and a 1-based rule index into a frame colour, and the two fingerprint methods summarise
 * the settings for change detection. The remaining helpers parse colours, split rule values and
 * build display labels.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarkingPreferences {
    static final String PREFS = "marking_colors";
    static final String FOUND = "found", OWNED = "owned", UNAVAILABLE = "unavailable",
            FLAGGED = "flagged", DEFAULT = "default", RULES = "custom_rules";
    /**
     * The shorter constructors default quickFilter to true and booleanValue to false, the same
     * defaults rules uses for missing JSON keys.
     */
    record Rule(String field, String values, int color, boolean enabled, boolean quickFilter, boolean booleanValue) {
        Rule(String field, String values, int color, boolean enabled) { this(field, values, color, enabled, true, false); }
        Rule(String field, String values, int color, boolean enabled, boolean quickFilter) { this(field, values, color, enabled, quickFilter, false); }
    }
    /**
     * Character 31 separates field from values, so different field/value splits of the same text
     * give different keys as long as neither part contains that character.
     */
    static String filterKey(Rule rule) { return "custom:" + rule.field() + (char) 31 + rule.values(); }
    private MarkingPreferences() {}
    static int color(Context c, String key) {
        // FLAGGED uses a fixed value; DEFAULT and any unknown key fall back to the surface colour.
        int fallback = switch (key) {
            case MarkingPreferences.FOUND -> c.getColor(R.color.cache_found);
            case MarkingPreferences.OWNED -> c.getColor(R.color.cache_owned);
            case MarkingPreferences.UNAVAILABLE -> c.getColor(R.color.cache_unavailable);
            case MarkingPreferences.FLAGGED -> 0xFF0000FF;
            default -> c.getColor(R.color.app_surface);
        };
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, fallback);
    }
    static void setColor(Context c, String key, int value) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
    static void migrateDefaultColors(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Runs at most once per preferences store, because the flag is written in the same edit as
        // the migrated values.
        if (p.getBoolean("legacy_colors_night_fixed", false))
            return;
        SharedPreferences.Editor e = p.edit();
        migrateColor(p, e, FOUND, 0xFFFFEF00, 0xFFFFFF00);
        migrateColor(p, e, UNAVAILABLE, 0xFF874747, 0xFFFF6347);
        migrateColor(p, e, FLAGGED, 0xFF2D5E91, 0xFF0000FF);
        migrateColor(p, e, OWNED, 0xFF557A5A, 0xFF00FF00);
        e.putBoolean("legacy_colors_night_fixed", true).apply();
    }
    private static void migrateColor(SharedPreferences p, SharedPreferences.Editor e, String key,
                                     int oldDay, int newNight) {
        // Only a stored value equal to the old one is replaced, so unset keys and any other chosen
        // colour stay as they are.
        if (p.contains(key) && p.getInt(key, 0) == oldDay)
            e.putInt(key, newNight);
    }
    static void resetColors(Context c) {
        // Rules are left alone; with the keys removed, color returns its fallbacks again.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(FOUND).remove(OWNED)
                .remove(UNAVAILABLE).remove(FLAGGED).remove(DEFAULT).apply();
    }
    static List<Rule> rules(Context c) {
        List<Rule> out = new ArrayList<>();
        // A missing entry reads as an empty array, which gives an empty list.
        String raw = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(RULES, "[]");
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new Rule(o.optString("field"), o.optString("values"), o.optInt("color", Color.rgb(100, 70, 125)),
                        o.optBoolean("enabled", true), o.optBoolean("quickFilter", true), o.optBoolean("booleanValue", false)));
            }
        } catch (Exception ignored) {}
        return out;
    }
    static void saveRules(Context c, List<Rule> rules) {
        JSONArray a = new JSONArray();
        for (Rule r : rules) {
            JSONObject o = new JSONObject();
            try {
                o.put("field", r.field()); o.put("values", r.values()); o.put("color", r.color());
                o.put("enabled", r.enabled()); o.put("quickFilter", r.quickFilter());
                o.put("booleanValue", r.booleanValue());
                a.put(o);
            } catch (Exception ignored) {}
        }
        // Overwrites the whole list; its order is what the 1-based rule indexes refer to.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(RULES, a.toString()).apply();
    }
    static int ruleColor(Context c, int oneBasedIndex) {
        // Re-reads and parses all rules on each call; index 0 or an index past the end yields
        // transparent.
        List<Rule> rules = rules(c); int i = oneBasedIndex - 1;
        return i >= 0 && i < rules.size() ? rules.get(i).color() : Color.TRANSPARENT;
    }
    static int structureFingerprint(Context c) {
        int result = 1;
        for (Rule r : rules(c))
            result = 31 * result + Objects.hash(r.field().toLowerCase(Locale.ROOT),
                    r.values().toLowerCase(Locale.ROOT), r.enabled(), r.quickFilter());
        return result;
    }
    static int visualFingerprint(Context c) {
        int result = 1;
        // Goes through color, so unset keys contribute their fallback values; rule colours follow
        // in list order.
        result = 31 * result + color(c, FOUND);
        result = 31 * result + color(c, OWNED);
        result = 31 * result + color(c, UNAVAILABLE);
        result = 31 * result + color(c, FLAGGED);
        result = 31 * result + color(c, DEFAULT);
        for (Rule r : rules(c))
            result = 31 * result + r.color();
        return result;
    }

    static int mapFrameColor(Context c, boolean found, boolean archived, boolean disabled,
                             boolean owned, boolean flagged, int customRuleIndex) {
        // Checks run in priority order: found hides the frame, then come unavailable, owned,
        // flagged, a custom rule and finally the default colour.
        if (found) return Color.TRANSPARENT;
        if (archived || disabled) return color(c, UNAVAILABLE);
        if (owned) return color(c, OWNED);
        if (flagged) return color(c, FLAGGED);
        if (customRuleIndex > 0) return ruleColor(c, customRuleIndex);
        int fallback = color(c, DEFAULT);
        // A default still equal to the surface colour, which includes an unset default, means no
        // frame.
        return fallback == c.getColor(R.color.app_surface) ? Color.TRANSPARENT : fallback;
    }
    /**
     * Adds a missing '#' so that ff8800 and #ff8800 parse alike; Color.parseColor throws
     * IllegalArgumentException for text it cannot read.
     */
    static int parseColor(String value) { return Color.parseColor(value.startsWith("#") ? value : "#" + value); }
    static String hex(int color) {
        // Alpha is masked off, so 0x80123456 becomes #123456.
        return String.format(Locale.ROOT, "#%06X", 0xFFFFFF & color);
    }
    static List<String> terms(String values) {
        // Splits on commas, semicolons and pipes, trims each part and drops empty ones, so " a,
        // ;b|" gives [a, b].
        List<String> out = new ArrayList<>(); for (String f : values.split("[,;|]")) { String v = f.trim(); if (!v.isEmpty()) out.add(v); } return out;
    }

    static String ruleDescription(Context c, Rule rule, List<GsakDatabase.CustomRuleField> fields) {
        String values = rule.values();
        // A lone * means the field only has to be non-empty.
        boolean anyValue = "*".equals(values.trim());
        String value = anyValue
                ? c.getString(R.string.is_not_empty)
                : rule.booleanValue() ? booleanLabel(c, values) : values;
        // A plain rule on a field declared boolean is shown as yes or no by matching that field's
        // own true and false values; the first field with that name decides, and unmatched text is
        // shown as stored.
        if (!anyValue && !rule.booleanValue()) {
            for (GsakDatabase.CustomRuleField f : fields) {
                if (f.booleanValue() && f.name().equalsIgnoreCase(rule.field())) {
                    if (booleanMatches(values, f.trueValue(), true)) value = c.getString(R.string.yes);
                    else if (booleanMatches(values, f.falseValue(), false)) value = c.getString(R.string.no);
                    break;
                }
            }
        }
        return c.getString(R.string.display_label_value, rule.field(), value);
    }

    private static String booleanLabel(Context c, String stored) {
        if (booleanMatches(stored, "1", true)) return c.getString(R.string.yes);
        if (booleanMatches(stored, "0", false)) return c.getString(R.string.no);
        return stored;
    }

    private static boolean booleanMatches(String text, String candidate, boolean truthy) {
        // A case-insensitive match with the candidate wins first; otherwise the trimmed text is
        // checked against 1/true/yes or 0/false/no.
        if (text.equalsIgnoreCase(candidate))
            return true;
        String normalized = text.trim().toLowerCase(Locale.ROOT);
        return truthy
                ? normalized.equals("1") || normalized.equals("true") || normalized.equals("yes")
                : normalized.equals("0") || normalized.equals("false") || normalized.equals("no");
    }
}
