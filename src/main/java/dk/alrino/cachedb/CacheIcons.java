/*
 * Maps a one-letter cache type code to an icon and a localized description, and loads the icon
 * into an ImageView through Glide. Both lookups trim the code and upper-case it with the root
 * locale, so " t" and "T" match. A code with no match gets no icon and keeps its raw text as
 * description. show clears any pending Glide load and the old drawable before loading, which
 * matters for reused views, and showOverview adds a position offset for unfound caches on top of
 * show.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.Locale;

final class CacheIcons {
    private CacheIcons() {
    }

    static void show(ImageView view, String type) {
        show(view, type, false);
    }

    /**
     * A found cache shows the smiley whatever its type, yet the content description still names
     * the type.
     */
    static void show(ImageView view, String type, boolean found) {
        int resource = found ? R.drawable.cache_found_smiley : resourceFor(type);

        // Cancelling the earlier request keeps a load for a previous type from landing after the
        // new icon. Clearing the drawable leaves the view empty when resource is 0.
        Glide.with(view).clear(view);
        view.setImageDrawable(null);
        view.setContentDescription(typeDescription(view.getContext(), type));
        if (resource != 0) {
            Glide.with(view).asBitmap()
                    .load(resource)
                    .fitCenter()
                    .into(view);
        }
    }

    static void showOverview(ImageView view, String type, boolean found) {
        show(view, type, found);
        // Icons of unfound caches are shifted up and left by a fixed share of their size.
        float horizontalShare = found ? 0f : 0.09375f;
        float verticalShare = found ? 0f : 0.09375f;
        // The size comes from the layout params, so they must already carry a width and height.
        // With a 64 px width the icon moves 6 px left. Found caches get a translation of 0, which
        // removes an earlier shift from a reused view.
        view.setTranslationX(-view.getLayoutParams().width * horizontalShare);
        view.setTranslationY(-view.getLayoutParams().height * verticalShare);
    }

    /**
     * Returns null for a null type, the localized name for a known code, and the untouched input
     * otherwise, so an unknown code "Q" is read out as "Q".
     */
    private static String typeDescription(Context context, String type) {
        if (type == null) {
            return null;
        }
        int resource;
        switch (type.trim().toUpperCase(Locale.ROOT)) {
            case "T" -> resource = R.string.type_traditional;
            case "M" -> resource = R.string.type_multi;
            case "V" -> resource = R.string.type_virtual;
            case "E" -> resource = R.string.type_event;
            case "W" -> resource = R.string.type_webcam;
            case "I", "Y" -> resource = R.string.type_wherigo;
            case "B" -> resource = R.string.type_letterbox;
            case "A" -> resource = R.string.type_ape;
            case "G", "P" -> resource = R.string.type_maze;
            case "D", "H" -> resource = R.string.type_hq;
            case "U" -> resource = R.string.type_mystery;
            case "L" -> resource = R.string.type_locationless;
            case "R" -> resource = R.string.type_earth;
            case "C" -> resource = R.string.type_cito;
            case "F" -> resource = R.string.type_cce;
            case "X" -> resource = R.string.type_blockparty;
            case "Z" -> resource = R.string.type_mega;
            case "J" -> resource = R.string.type_giga;
            default -> resource = 0;
        }
        return resource == 0 ? type : context.getString(resource);
    }

    /**
     * Returns 0 for null or unknown codes, and show treats 0 as loading nothing. The same letter
     * sets appear in typeDescription, so a new code must be added to both switches to get both an
     * icon and a name.
     */
    static int resourceFor(String type) {
        if (type == null) {
            return 0;
        }
        return switch (type.trim().toUpperCase(Locale.ROOT)) {
            case "T" -> R.drawable.cache_new_traditionel;
            case "M" -> R.drawable.cache_new_multi;
            case "V" -> R.drawable.cache_new_virtuel;
            case "E" -> R.drawable.cache_new_event;
            case "W" -> R.drawable.cache_new_webcam;
            case "I", "Y" -> R.drawable.cache_new_wherigo;
            case "B" -> R.drawable.cache_new_letterbox;
            case "A" -> R.drawable.cache_new_ape;
            case "G", "P" -> R.drawable.cache_new_maze;
            case "D", "H" -> R.drawable.cache_new_hq;
            case "U" -> R.drawable.cache_new_unknown;
            case "L" -> R.drawable.cache_new_locationless;
            case "R" -> R.drawable.cache_new_earth;
            case "C" -> R.drawable.cache_new_cito;
            case "F" -> R.drawable.cache_new_cce;
            case "X" -> R.drawable.cache_new_blockparty;
            case "Z" -> R.drawable.cache_new_mega;
            case "J" -> R.drawable.cache_new_giga;

            default -> 0;
        };
    }

}
