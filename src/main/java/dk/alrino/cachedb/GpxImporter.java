/*
 * Imports geocaches from one GPX stream and their child waypoints from a second stream into a GSAK
 * SQLite database, and mirrors each imported cache into a separate search-index database.
 * importInto opens both databases with one transaction each. It reads every cache first, then
 * keeps only the waypoints whose parent cache was imported in that run, and then copies those
 * waypoints into the index. The GSAK database is committed before the index. If anything fails
 * after that first commit, the index is rebuilt from the database instead of the error being
 * thrown. Every GSAK row goes through insert, which fits the row to the columns the target table
 * really has. preview counts a stream without opening any database.
 */
package dk.alrino.cachedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class GpxImporter {
    /**
     * Counts for one run: found is every entry with cache data, imported plus existing plus
     * invalid caches add up to it, and invalid also includes child waypoints with non-finite
     * coordinates.
     */
    record Result(int found, int imported, int existing, int waypoints, int invalid) {
    }

    /**
     * Requires a writable database file and a search index whose version equals
     * MapDataIndex.VERSION. The caches stream is read to its end before the waypoints stream is
     * opened for reading.
     */
    static Result importInto(File database, File searchIndex, InputStream caches, InputStream waypoints) throws Exception {
        if (database == null || !database.isFile() || !database.canWrite())
            throw AppError.state(R.string.error_the_selected_gsak_database_is_not_writable);
        boolean sourceCommitted = false;
        // Slots are 0 found, 1 imported, 2 existing, 3 waypoints, 4 invalid. An array lets the
        // lambdas update them, and declaring it outside the try lets the catch still return them.
        int[] counts = new int[5];

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE); SQLiteDatabase index = SQLiteDatabase.openDatabase(searchIndex.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            if (index.getVersion() != MapDataIndex.VERSION)
                throw AppError.state(R.string.error_search_index_is_not_ready);
            db.beginTransaction();
            index.beginTransaction();
            final Set<String> imported = new HashSet<>();
            // A one-element array so the lambda can set it. Indexes are rewritten at most once,
            // and only if at least one cache is inserted, so a run that imports nothing leaves the
            // schema untouched.
            final boolean[] indexesReady = new boolean[1];
            try {
                GpxReader.read(caches, w -> {
                    // Entries without cache data are waypoints and are handled in the second pass.
                    if (w.cache == null) return;
                    counts[0]++;
                    if (!valid(w)) {
                        counts[4]++;
                    } else if (exists(db, w.code)) {
                        counts[2]++;
                    } else {
                        // Rewrite indexes using GSAK's custom collation before the first insert.
                        if (!indexesReady[0]) {
                            replaceUnsupportedIndexes(db);
                            indexesReady[0] = true;
                        }
                        insertCache(db, w);
                        insertIndex(index, w);
                        imported.add(w.code);
                        counts[1]++;
                    }
                });

                // Only waypoints whose parent cache was imported above are added.
                GpxReader.read(waypoints, waypoint -> {
                    if (waypoint.cache != null) return;
                    // The parent is found by replacing the first two characters with GC: "WP1A2B"
                    // gives "GC1A2B". A code of two characters or fewer gives "", which is never
                    // in imported.
                    String parent = waypoint.code.length() > 2 ? "GC" + waypoint.code.substring(2) : "";
                    // Waypoints of caches that already existed or were invalid are skipped without
                    // being counted.
                    if (!imported.contains(parent)) return;
                    if (!Double.isFinite(waypoint.latitude) || !Double.isFinite(waypoint.longitude))
                        counts[4]++;
                    else {
                        insertWaypoint(db, parent, waypoint);
                        counts[3]++;
                    }
                });

                // Runs after every waypoint is inserted, so the index sees all of them.
                for (String code : imported)
                    MapDataIndex.copyWaypoints(db, index, code);
                db.setTransactionSuccessful();
                db.endTransaction();
                // Set right after the GSAK commit, so a failure in the index commit or in the
                // calls after it leads to a rebuild instead of being rethrown.
                sourceCommitted = true;
                index.setTransactionSuccessful();
                index.endTransaction();
                MapDataIndex.markCurrent(index, database);
                MapDataIndex.changed(database);
                return new Result(counts[0], counts[1], counts[2], counts[3], counts[4]);
            } finally {
                // Ends any transaction that is still open without marking it successful, which
                // rolls it back. After a normal commit both checks are false.
                if (db.inTransaction()) db.endTransaction();
                if (index.inTransaction()) index.endTransaction();
            }
        } catch (Exception failure) {
            // Once the GSAK database is committed, only the search index has to be rebuilt.
            if (!sourceCommitted) throw failure;
            // The committed GSAK data is kept. The index is rebuilt from it, and the counts still
            // describe what was imported.
            DatabaseMirror.rebuildIndex(database, searchIndex);
            return new Result(counts[0], counts[1], counts[2], counts[3], counts[4]);
        }
    }

    private static boolean valid(GpxReader.Waypoint w) {
        // The code must be GC followed by upper-case letters or digits, so "GC1A2B" passes and
        // "gc1a2b" fails. The name must not be blank, and the coordinates must be finite and
        // within ±90 and ±180.
        return w.code.matches("GC[0-9A-Z]+") && !w.cache.name.isBlank()
                && Double.isFinite(w.latitude) && Double.isFinite(w.longitude)
                && Math.abs(w.latitude) <= 90 && Math.abs(w.longitude) <= 180;
    }

    private static boolean exists(SQLiteDatabase db, String code) {
        try (var c = db.rawQuery("SELECT 1 FROM Caches WHERE Code=? LIMIT 1", new String[]{code})) {
            return c.moveToFirst();
        }
    }

    /**
     * Finds every index whose SQL mentions gsaknocase, rewrites its COLLATE clause to NOCASE, then
     * drops and recreates it. Name and SQL are collected first so that the schema is not changed
     * while the cursor over sqlite_master is still open.
     */
    static void replaceUnsupportedIndexes(SQLiteDatabase db) {
        List<String[]> indexes = new ArrayList<>();
        try (var c = db.rawQuery("SELECT name,sql FROM sqlite_master WHERE type='index' AND sql IS NOT NULL AND LOWER(sql) LIKE '%gsaknocase%'", null)) {
            while (c.moveToNext()) indexes.add(new String[]{c.getString(0), c.getString(1)});
        }
        for (String[] index : indexes) {
            String sql = index[1].replaceAll("(?i)\\bCOLLATE\\s+gsaknocase\\b", "COLLATE NOCASE");
            // The LIKE can match where the regex does not, for example when gsaknocase appears
            // only in the index name. That index is reported by name instead of being dropped.
            if (index[1].equals(sql)) throw AppError.state(R.string.error_unsupported_gsak_index, index[0]);
            db.execSQL("DROP INDEX \"" + index[0].replace("\"", "\"\"") + "\"");
            db.execSQL(sql);
        }
    }

    /**
     * Writes one Caches row and one CacheMemo row, one Attributes row per attribute, and a Logs
     * and LogMemo pair per log. Corrected-coordinate and per-user flags start at 0, and
     * TempDisabled is the inverse of available.
     */
    private static void insertCache(SQLiteDatabase db, GpxReader.Waypoint w) {
        GpxReader.Cache c = w.cache;
        ContentValues cache = new ContentValues();
        cache.put("Code", w.code);
        cache.put("Name", c.name);
        cache.put("CacheType", typeCode(c.type));
        cache.put("Container", c.container);
        cache.put("Difficulty", c.difficulty);
        cache.put("Terrain", c.terrain);
        cache.put("Latitude", w.latitude);
        cache.put("Longitude", w.longitude);
        cache.put("LatOriginal", 0);
        cache.put("LonOriginal", 0);
        cache.put("HasCorrected", 0);
        cache.put("OwnerName", c.owner);
        cache.put("PlacedBy", c.placedBy);
        cache.put("PlacedDate", w.date);
        cache.put("Country", c.country);
        cache.put("State", c.state);
        cache.put("Archived", c.archived ? 1 : 0);
        cache.put("TempDisabled", c.available ? 0 : 1);
        cache.put("Found", 0);
        cache.put("DNF", 0);
        cache.put("FTF", 0);
        cache.put("UserFlag", 0);
        cache.put("IsOwner", 0);
        cache.put("IsPremium", c.premium ? 1 : 0);
        cache.put("HasTravelBug", c.bugs.isEmpty() ? 0 : 1);
        cache.put("FavPoints", c.favorites);
        cache.put("CacheId", c.id);
        insert(db, "Caches", cache);

        ContentValues memo = new ContentValues();
        memo.put("Code", w.code);
        memo.put("ShortDescription", c.shortDescription);
        // Both column names are given because insert keeps only the ones the table actually has.
        memo.put("ShortDesc", c.shortDescription);
        memo.put("LongDescription", c.longDescription);
        memo.put("Hints", c.hints);
        memo.put("UserNote", "");
        insert(db, "CacheMemo", memo);

        for (GpxReader.Attribute a : c.attributes) {
            ContentValues row = new ContentValues();
            row.put("aCode", w.code);
            row.put("aId", a.id());
            row.put("aInc", a.positive() ? 1 : 0);
            insert(db, "Attributes", row);
        }
        for (GpxReader.Log l : c.logs) {
            ContentValues row = new ContentValues();
            row.put("lParent", w.code);
            row.put("lLogId", l.id());
            row.put("lType", l.type());
            row.put("lBy", l.finder());
            row.put("lDate", l.date());
            row.put("lTime", l.time());
            row.put("lLat", "");
            row.put("lLon", "");
            row.put("lEncoded", 0);
            row.put("lownerid", -1);
            row.put("lHasHtml", 0);
            row.put("lIsowner", 0);
            insert(db, "Logs", row);
            ContentValues text = new ContentValues();
            text.put("lParent", w.code);
            text.put("lLogId", l.id());
            text.put("lText", l.text());
            insert(db, "LogMemo", text);
        }
    }

    private static void insertWaypoint(SQLiteDatabase db, String parent, GpxReader.Waypoint w) {
        ContentValues waypoint = new ContentValues();
        waypoint.put("cParent", parent);
        waypoint.put("cCode", w.code);
        // Takes the first two characters, or fewer for shorter codes.
        waypoint.put("cPrefix", w.code.substring(0, Math.min(2, w.code.length())));
        waypoint.put("cName", w.name.isBlank() ? w.description : w.name);
        // Strips the nine-character prefix, so "Waypoint|Parking Area" becomes "Parking Area".
        waypoint.put("cType", w.type.startsWith("Waypoint|") ? w.type.substring(9) : w.type);
        waypoint.put("cLat", w.latitude);
        waypoint.put("cLon", w.longitude);
        waypoint.put("cByUser", 0);
        waypoint.put("cDate", w.date);
        waypoint.put("cFlag", 0);
        waypoint.put("sB1", 0);
        insert(db, "Waypoints", waypoint);
        ContentValues memo = new ContentValues();
        memo.put("cParent", parent);
        memo.put("cCode", w.code);
        memo.put("cComment", w.description);
        memo.put("cUrl", w.url);
        insert(db, "WayMemo", memo);
    }

    private static void insertIndex(SQLiteDatabase index, GpxReader.Waypoint w) {
        // X, Y and Z place the cache on the unit sphere: latitude 0, longitude 0 gives (1, 0, 0),
        // and latitude 90 gives (0, 0, 1) up to rounding. This row skips insert, so cache_search
        // must have exactly these columns.
        double latitudeRadians = Math.toRadians(w.latitude), longitudeRadians = Math.toRadians(w.longitude);
        ContentValues row = new ContentValues();
        row.put("Code", w.code);
        row.put("Name", w.cache.name);
        row.put("CodeSearch", DatabaseMirror.normalize(w.code));
        row.put("NameSearch", DatabaseMirror.normalize(w.cache.name));
        row.put("CacheType", typeCode(w.cache.type));
        row.put("Latitude", w.latitude);
        row.put("Longitude", w.longitude);
        row.put("X", Math.cos(latitudeRadians) * Math.cos(longitudeRadians));
        row.put("Y", Math.cos(latitudeRadians) * Math.sin(longitudeRadians));
        row.put("Z", Math.sin(latitudeRadians));
        index.insertOrThrow("cache_search", null, row);
    }

    /**
     * Inserts only the columns the table has; NOT NULL columns without a default that are not
     * part of the primary key get 0 or an empty string.
     */
    private static void insert(SQLiteDatabase db, String table, ContentValues proposed) {
        ContentValues row = new ContentValues();
        int columns = 0;
        // table_info returns the name in column 1, the type in 2, the not-null flag in 3, the
        // default in 4 and the primary-key position in 5.
        try (Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (info.moveToNext()) {
                columns++;
                String column = info.getString(1);
                String type = info.getString(2);
                if (proposed.containsKey(column)) {
                    Object value = proposed.get(column);
                    // Only String, Integer, Double and Long values are copied. A proposed key with
                    // any other value type is left out of the row.
                    if (value instanceof String s) row.put(column, s);
                    else if (value instanceof Integer i) row.put(column, i);
                    else if (value instanceof Double d) row.put(column, d);
                    else if (value instanceof Long l) row.put(column, l);
                } else if (info.getInt(3) != 0 && info.isNull(4) && info.getInt(5) == 0) {
                    // A type containing INT or REAL gets 0, so INTEGER gives 0. Any other type,
                    // such as TEXT or none at all, gets an empty string.
                    if (type != null && (type.toUpperCase(Locale.ROOT).contains("INT") || type.toUpperCase(Locale.ROOT).contains("REAL")))
                        row.put(column, 0);
                    else row.put(column, "");
                }
            }
        }
        // No rows from table_info means the table does not exist.
        if (columns == 0) throw AppError.state(R.string.error_missing_gsak_table, table);
        if (db.insertOrThrow(table, null, row) < 0) throw AppError.state(R.string.error_gpx_insert_failed, table);
    }

    static String typeCode(String type) {
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        // The first match wins, so order matters. "giga" and "mega" come before "event", so
        // "Mega-Event Cache" gives Z rather than E, and "Cache In Trash Out Event" gives C. A null
        // or unmatched type gives U.
        return type.contains("traditional") ? "T" : type.contains("multi") ? "M" : type.contains("letterbox") ? "B" : type.contains("earthcache") ? "R" : type.contains("wherigo") ? "I" : type.contains("virtual") ? "V" : type.contains("webcam") ? "W" : type.contains("cito") || type.contains("cache in trash out") ? "C" : type.contains("giga") ? "J" : type.contains("mega") ? "Z" : type.contains("community celebration") ? "F" : type.contains("block party") ? "X" : type.contains("geocaching hq") ? "H" : type.contains("maze") ? "G" : type.contains("event") ? "E" : type.contains("ape") ? "A" : type.contains("locationless") ? "L" : "U";
    }

    record Preview(int caches, int waypoints, int invalid) {
    }

    /**
     * Counts waypoints without cache data, caches, and caches that fail valid. Caches already
     * present in a database are not detected here.
     */
    static Preview preview(InputStream input) throws Exception {
        int[] counts = new int[3];
        GpxReader.read(input, w -> {
            if (w.cache == null)
                counts[1]++;
            else {
                counts[0]++;
                if (!valid(w)) counts[2]++;
            }
        });
        return new Preview(counts[0], counts[1], counts[2]);
    }

    private GpxImporter() {
    }
}
