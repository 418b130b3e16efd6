/*
 * Turns a cache container size string into a localized full name or short label. Both methods trim
 * and lower-case the input with the root locale before matching, so "Micro " maps like "micro".
 * Both return the input unchanged when it matches no known size.
 */
package dk.alrino.cachedb;

import android.content.Context;

import java.util.Locale;

final class CacheSizes {
    private CacheSizes() {
    }

    static String name(Context context, String value) {
        if (value == null) {
            return null;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "micro" -> context.getString(R.string.size_micro);
            case "small" -> context.getString(R.string.size_small);
            case "regular" -> context.getString(R.string.size_regular);
            case "large" -> context.getString(R.string.size_large);
            case "other" -> context.getString(R.string.size_other);
            case "virtual" -> context.getString(R.string.size_virtual);
            case "not chosen" -> context.getString(R.string.size_not_chosen);
            default -> value;
        };
    }

    /**
     * Unlike name, a null or blank value is normalized to the empty string and gets the "not
     * chosen" short label instead of null, so " " also becomes that label. An unknown size such as
     * "huge" comes back as given, untrimmed.
     */
    static String abbreviation(Context context, String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "micro" -> context.getString(R.string.size_short_micro);
            case "small" -> context.getString(R.string.size_short_small);
            case "regular" -> context.getString(R.string.size_short_regular);
            case "large" -> context.getString(R.string.size_short_large);
            case "other" -> context.getString(R.string.size_short_other);
            case "virtual" -> context.getString(R.string.size_short_virtual);
            case "not chosen", "" -> context.getString(R.string.size_short_not_chosen);
            default -> value;
        };
    }
}
