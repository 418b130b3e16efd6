package dk.alrino.cachedb;

import android.content.Context;

import java.util.Locale;
import java.util.Map;

/**
 * Shows the English type names that GSAK stores (log and waypoint types) in the app language.
 * An unknown name is shown as stored.
 */
final class AppContentLabels {

    /**
     * Keys are the stored names in lower case. The old and new geocaching.com names of the
     * attention logs ("Needs Maintenance", "Needs Archived") share a label, as in
     * CacheDetailActivity.logTypeColor.
     */
    private static final Map<String, Integer> LOG_TYPES = Map.ofEntries(
            Map.entry("found it", R.string.log_type_found),
            Map.entry("didn't find it", R.string.log_type_dnf),
            Map.entry("write note", R.string.log_type_note),
            Map.entry("attended", R.string.log_type_attended),
            Map.entry("will attend", R.string.log_type_will_attend),
            Map.entry("webcam photo taken", R.string.log_type_webcam),
            Map.entry("archive", R.string.log_type_archive),
            Map.entry("unarchive", R.string.log_type_unarchive),
            Map.entry("needs archived", R.string.log_type_archive_requested),
            Map.entry("reviewer attention requested", R.string.log_type_archive_requested),
            Map.entry("needs maintenance", R.string.log_type_attention),
            Map.entry("owner attention requested", R.string.log_type_attention),
            Map.entry("owner maintenance", R.string.log_type_owner_maintenance),
            Map.entry("update coordinates", R.string.log_type_coordinates),
            Map.entry("temporarily disable listing", R.string.log_type_disable),
            Map.entry("disabled", R.string.log_type_disable),
            Map.entry("enable listing", R.string.log_type_enable),
            Map.entry("enable", R.string.log_type_enable),
            Map.entry("publish listing", R.string.log_type_publish),
            Map.entry("post reviewer note", R.string.log_type_reviewer_note),
            Map.entry("announcement", R.string.log_type_announcement));

    /** Never null: the heading code searches for and measures the returned text. */
    static String localLogType(Context context, String type) {
        if (type == null) return "";
        Integer label = LOG_TYPES.get(type.trim().toLowerCase(Locale.ROOT));
        return label == null ? type : context.getString(label);
    }

    /** Only "Reference Point", the type the app gives its own waypoints, has a label of its own. */
    static String waypointType(Context context, WaypointItem waypoint) {
        String type = waypoint.type();
        if (type == null) return "";
        return "reference point".equalsIgnoreCase(type.trim())
                ? context.getString(R.string.waypoint_reference_point) : type;
    }

    private AppContentLabels() {
    }
}
