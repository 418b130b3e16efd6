/*
 * Looks up the country and state stored for one cache code in an SQLite database file and formats
 * them as a place label.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

final class CacheCountry {
    private CacheCountry() {
    }

    static String read(File database, String code) {
        return place(database, code).country();
    }

    static Place place(File database, String code) {
        // Missing input, no matching row, or any failure opening or querying the file all yield a
        // Place of two empty strings, so callers never get null.
        if (database == null || code == null || code.isBlank()) {
            return new Place("", "");
        }
        // Opens the file read-only on each call and closes the database and cursor through
        // try-with-resources. COALESCE turns null columns into empty strings.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT COALESCE(Country,''),COALESCE(State,'') FROM Caches WHERE Code=?",
                     new String[]{code})) {
            return cursor.moveToFirst() ? new Place(cursor.getString(0), cursor.getString(1))
                    : new Place("", "");
        } catch (Exception e) {
            return new Place("", "");
        }
    }

    record Place(String country, String region) {
        String label(Context context) {
            String displayCountry = CountryMapNames.displayName(context, country);
            // A blank region gives just the country's display name; otherwise the label reads
            // "region, country".
            return region == null || region.isBlank() ? displayCountry : region + ", " + displayCountry;
        }
    }
}
