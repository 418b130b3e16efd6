/*
 * Schedules a recurring prompt through SharedPreferences, using the key constants here. initialize
 * sets the first due time three months after the first run. due reports when that time has passed
 * and the prompt is not hidden, shown pushes the next time three months further on, and hide
 * suppresses the prompt for good.
 */
package dk.alrino.cachedb;

import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZoneId;

final class CoffeeReminder {
    static final String URL = "https://donations.example/project";
    static final String PREFS = "coffee_reminder";
    static final String HIDE = "hide_reminder";
    static final String NEXT = "next_prompt_at";

    static void initialize(SharedPreferences prefs, long now) {
        if (!prefs.contains(NEXT)) {
            shown(prefs, now);
        }
    }

    static boolean due(SharedPreferences prefs, long now) {
        // Without a stored time, due returns false, so initialize must run before the first check.
        return !prefs.getBoolean(HIDE, false) && prefs.contains(NEXT) && now >= prefs.getLong(NEXT, Long.MAX_VALUE);
    }

    static void shown(SharedPreferences prefs, long now) {
        long next = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).plusMonths(3)
                .toInstant().toEpochMilli();
        prefs.edit().putLong(NEXT, next).apply();
    }

    static void hide(SharedPreferences prefs) {
        prefs.edit().putBoolean(HIDE, true).apply();
    }

    private CoffeeReminder() {
    }
}
