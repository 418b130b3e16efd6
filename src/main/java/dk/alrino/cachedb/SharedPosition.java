package dk.alrino.cachedb;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * The last accepted live position, shared by every screen. It is kept in memory for a screen
 * opened a moment later and its coordinates are stored, so the next start can show and sort by
 * distance before a new fix arrives.
 */
final class SharedPosition {

    private static Location latest;

    static synchronized void accept(Context context, Location value) {
        latest = new Location(value);
        prefs(context).edit()
                .putLong("position_latitude", Double.doubleToRawLongBits(value.getLatitude()))
                .putLong("position_longitude", Double.doubleToRawLongBits(value.getLongitude()))
                .apply();
    }

    /**
     * The latest position whatever its age, else the stored coordinates of an earlier run (a
     * Location with no time, so never fresh), else null.
     */
    static synchronized Location lastForInitialSort(Context context) {
        if (latest != null) return new Location(latest);
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains("position_latitude")) return null;
        Location stored = new Location("stored");
        stored.setLatitude(Double.longBitsToDouble(prefs.getLong("position_latitude", 0L)));
        stored.setLongitude(Double.longBitsToDouble(prefs.getLong("position_longitude", 0L)));
        return stored;
    }

    /** The latest position while it is fresh, to start from before the providers report; else null. */
    static synchronized Location best(Context context) {
        return Navigation.fresh(latest) ? new Location(latest) : null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cachedb", Context.MODE_PRIVATE);
    }

    private SharedPosition() {
    }
}
