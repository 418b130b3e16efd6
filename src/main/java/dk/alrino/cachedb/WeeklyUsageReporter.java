package dk.alrino.cachedb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.Locale;

/**
 * Records per ISO week that the app was in the foreground and for how long. Sending a weekly
 * report needs a usage service key; BuildConfig.USAGE_APP_KEY holds only the placeholder, so the
 * records are kept and nothing is sent.
 */
final class WeeklyUsageReporter {
    static final String PREFS = "usage_weeks";
    private final SharedPreferences prefs;
    private int startedActivities;
    private long foregroundSince;

    WeeklyUsageReporter(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void started() {
        // Called for every started activity; only the first one begins a foreground period.
        if (startedActivities++ == 0) foregroundSince = SystemClock.elapsedRealtime();
    }

    void stopped() {
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities > 0 || foregroundSince == 0) return;
        // elapsedRealtime is immune to clock changes. The whole period counts for the week in which
        // it ends.
        long used = SystemClock.elapsedRealtime() - foregroundSince;
        foregroundSince = 0;
        String week = week(LocalDate.now());
        prefs.edit().putLong(week, prefs.getLong(week, 0) + used).apply();
    }

    /** Example: 2026-12-14 gives "2026-W51"; the zero padding keeps keys in sort order. */
    static String week(LocalDate date) {
        return String.format(Locale.ROOT, "%d-W%02d",
                date.get(WeekFields.ISO.weekBasedYear()), date.get(WeekFields.ISO.weekOfWeekBasedYear()));
    }
}
