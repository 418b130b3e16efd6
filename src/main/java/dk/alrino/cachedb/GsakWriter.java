/*
 * Applies user edits to a cache database: waypoints, corrected coordinates, flags, custom fields,
 * notes, logs, and whole-cache import or deletion. Each public operation wraps its SQL in an
 * Action lambda and passes it to applyAndSync. applyAndSync picks gsakDatabase when one is given,
 * or else localDatabase, runs the action in one transaction and then resyncs the map data index
 * for the affected parent code. Operations that change coordinates, import or delete a cache also
 * update the cache_search table in a separate search index file, after the transaction has
 * committed. Local log edits go to LocalLogStore before the database, and exportVisits and
 * appendVisits write visits as CRLF-terminated CSV records.
 */
package dk.alrino.cachedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static write operations; every database change goes through applyAndSync and
 * apply.
 */
final class GsakWriter {
    /**
     * One unit of work run by apply on an open, writable database inside a transaction; throwing
     * from run rolls the whole unit back.
     */
    private interface Action {
        void run(SQLiteDatabase db);
    }

    /**
     * Renames and moves a user-created waypoint and replaces its comment, then stamps the parent
     * cache's LastUserDate.
     */
    static void updateWaypoint(
            File gsakDatabase,
            File localDatabase,
            String parent,
            String code,
            String name,
            double latitude,
            double longitude,
            String note
    ) {
        // Coordinates are stored as text through Double.toString, so 55.5 is written as "55.5".
        applyAndSync(gsakDatabase, localDatabase, parent, database -> {
            ContentValues waypoint = new ContentValues();
            waypoint.put("cName", name);
            waypoint.put("cLat", Double.toString(latitude));
            waypoint.put("cLon", Double.toString(longitude));
            // The cByUser<>0 filter limits name and coordinate changes to rows created by the
            // user, such as those from addWaypoint, which sets cByUser to 1.
            database.update(
                    "Waypoints",
                    waypoint,
                    "cParent=? AND cCode=? AND cByUser<>0",
                    new String[] {parent, code}
            );
            ContentValues memo = new ContentValues();
            memo.put("cComment", note);
            // This memo update matches on parent and code only, with no cByUser condition.
            database.update(
                    "WayMemo",
                    memo,
                    "cParent=? AND cCode=?",
                    new String[] {parent, code}
            );
            // Runs in the same transaction, so the timestamp is rolled back together with the
            // edits if anything later throws.
            touch(database, parent);
        });
    }

    /**
     * Removes a user-created waypoint and its memo for the given parent, then stamps the parent
     * cache.
     */
    static void deleteWaypoint(
            File gsakDatabase,
            File localDatabase,
            String parent,
            String code
    ) {
        applyAndSync(gsakDatabase, localDatabase, parent, database -> {
            // The memo must be deleted first. Its EXISTS subquery needs the user-created Waypoints
            // row to still be present, so reversing the two deletes would leave the memo behind.
            database.delete(
                    "WayMemo",
                    "cParent=? AND cCode=? AND EXISTS (SELECT 1 FROM Waypoints W WHERE W.cParent=WayMemo.cParent"
                            + " AND W.cCode=WayMemo.cCode AND W.cByUser<>0)",
                    new String[] {parent, code}
            );
            database.delete(
                    "Waypoints",
                    "cParent=? AND cCode=? AND cByUser<>0",
                    new String[] {parent, code}
            );
            touch(database, parent);
        });
    }

    /**
     * Stores corrected coordinates for a cache, keeping the first original position, then mirrors
     * the new position into the search index.
     */
    static void setCorrectedCoordinates(
            File gsakDatabase,
            File localDatabase,
            File searchIndex,
            String code,
            double latitude,
            double longitude
    ) {
        applyAndSync(gsakDatabase, localDatabase, code, database -> {
            ContentValues cache = new ContentValues();
            try (Cursor current = database.rawQuery(
                    "SELECT Latitude,Longitude,HasCorrected FROM Caches WHERE Code=?",
                    new String[] {code}
            )) {
                // A missing cache throws inside the action, so apply never marks the transaction
                // successful and nothing is written.
                if (!current.moveToFirst()) {
                    throw AppError.argument(R.string.error_cache_not_found);
                }
                // Originals are saved only while HasCorrected is 0. A second correction therefore
                // keeps the true original position instead of overwriting it with the previous
                // correction.
                if (current.getInt(2) == 0) {
                    cache.put("LatOriginal", current.getString(0));
                    cache.put("LonOriginal", current.getString(1));
                }
            }
            cache.put("Latitude", Double.toString(latitude));
            cache.put("Longitude", Double.toString(longitude));
            cache.put("HasCorrected", 1);
            // LastUserDate is set here directly rather than through touch, because this update
            // already targets the same Caches row.
            cache.put("LastUserDate", today());
            database.update("Caches", cache, "Code=?", new String[] {code});
        });
        // Reached only after applyAndSync returned normally, so the search index never shows
        // coordinates that were rolled back.
        updateIndex(searchIndex, code, latitude, longitude);
    }

    /**
     * Restores a cache's saved original coordinates, clears the correction markers, and then
     * updates the search index to the restored position.
     */
    static void clearCorrectedCoordinates(
            File gsakDatabase,
            File localDatabase,
            File searchIndex,
            String code
    ) {
        // A one-element-per-axis array lets the lambda pass the original coordinates out, because
        // it cannot assign captured locals. The values are read after applyAndSync returns.
        double[] original = new double[2];
        applyAndSync(gsakDatabase, localDatabase, code, database -> {
            try (Cursor current = database.rawQuery(
                    "SELECT LatOriginal,LonOriginal,HasCorrected FROM Caches WHERE Code=?",
                    new String[] {code}
            )) {
                // Both a missing cache and one with HasCorrected 0 produce the same error, because
                // neither has originals to restore.
                if (!current.moveToFirst() || current.getInt(2) == 0) {
                    throw AppError.argument(R.string.error_no_corrected_coordinates);
                }
                // getDouble reads the stored coordinate values as numbers for reuse below and in
                // updateIndex.
                original[0] = current.getDouble(0);
                original[1] = current.getDouble(1);
            }
            ContentValues cache = new ContentValues();
            cache.put("Latitude", Double.toString(original[0]));
            cache.put("Longitude", Double.toString(original[1]));
            // The originals are reset to "0.0" while HasCorrected is 0, which marks them as
            // unused.
            cache.put("LatOriginal", "0.0");
            cache.put("LonOriginal", "0.0");
            cache.put("HasCorrected", 0);
            cache.put("LastUserDate", today());
            database.update("Caches", cache, "Code=?", new String[] {code});
        });
        updateIndex(searchIndex, code, original[0], original[1]);
    }

    /**
     * Sets or clears the cache's UserFlag as 1 or 0 and stamps LastUserDate in the same update.
     */
    static void setUserFlag(
            File gsakDatabase,
            File localDatabase,
            String code,
            boolean enabled
    ) {
        applyAndSync(gsakDatabase, localDatabase, code, database -> {
            ContentValues cache = new ContentValues();
            cache.put("UserFlag", enabled ? 1 : 0);
            cache.put("LastUserDate", today());
            database.update("Caches", cache, "Code=?", new String[] {code});
        });
    }

    /**
     * Convenience form that writes only boolean custom fields, passing an empty text map.
     */
    static void setCustomBooleans(
            File gsakDatabase,
            File localDatabase,
            String code,
            Map<String, Boolean> updates
    ) {
        setCustomFields(gsakDatabase, localDatabase, code, updates, Map.of());
    }

    /**
     * Writes boolean and text custom-field values for one cache into its Custom row, creating the
     * row if none exists. An unknown field or a null value rejects the whole request.
     */
    static void setCustomFields(
            File gsakDatabase,
            File localDatabase,
            String code,
            Map<String, Boolean> booleans,
            Map<String, String> texts
    ) {
        // With nothing to write, no database is opened, LastUserDate is not stamped and the map
        // index is not resynced.
        if (booleans.isEmpty() && texts.isEmpty()) {
            return;
        }
        applyAndSync(gsakDatabase, localDatabase, code, database -> {
            GpxImporter.replaceUnsupportedIndexes(database);
            try (Cursor cache = database.rawQuery(
                    "SELECT 1 FROM Caches WHERE Code=?",
                    new String[] {code}
            )) {
                if (!cache.moveToFirst()) {
                    throw AppError.argument(R.string.error_cache_not_found);
                }
            }
            // Lookup of the fields that GsakDatabase reports as boolean, keyed by name. A key in
            // booleans that is not in this map is rejected below.
            Map<String, GsakDatabase.CustomRuleField> fields = new HashMap<>();
            for (GsakDatabase.CustomRuleField field : GsakDatabase.customRuleFields(database)) {
                if (field.booleanValue()) {
                    fields.put(field.name(), field);
                }
            }
            ContentValues values = new ContentValues();
            for (Map.Entry<String, Boolean> update : booleans.entrySet()) {
                GsakDatabase.CustomRuleField field = fields.get(update.getKey());
                // Throwing here rolls back every value already collected, so a request with one
                // bad field changes nothing.
                if (field == null || update.getValue() == null) {
                    throw AppError.argument(R.string.error_custom_field_not_boolean);
                }
                // The name is quoted as an SQL identifier, with embedded double quotes doubled:
                // my"flag becomes "my""flag".
                String column = "\"" + field.name().replace("\"", "\"\"") + "\"";
                // The stored value is the field's own trueValue or falseValue, not a plain 1 or 0.
                values.put(column, update.getValue() ? field.trueValue() : field.falseValue());
            }
            List<String> textFields = GsakDatabase.customTextFieldNames(database);
            for (Map.Entry<String, String> update : texts.entrySet()) {
                // A text key must appear in customTextFieldNames, and a null text value is refused
                // just like a null boolean.
                if (!textFields.contains(update.getKey()) || update.getValue() == null) {
                    throw AppError.argument(R.string.error_custom_field_not_text);
                }
                String column = "\"" + update.getKey().replace("\"", "\"\"") + "\"";
                values.put(column, update.getValue());
            }
            // update returns the number of rows changed. Zero means this cache has no Custom row
            // yet, so one is inserted with cCode added to the same values.
            if (database.update("Custom", values, "cCode=?", new String[] {code}) == 0) {
                values.put("cCode", code);
                database.insertOrThrow("Custom", null, values);
            }
        });
    }

    /**
     * Deletes a cache and its dependent rows in one transaction, then drops its row from the
     * search index.
     */
    static void deleteCache(
            File gsakDatabase,
            File localDatabase,
            File searchIndex,
            String code
    ) {
        applyAndSync(gsakDatabase, localDatabase, code, database -> {
            GpxImporter.replaceUnsupportedIndexes(database);
            // tables and columns are parallel arrays: entry i is deleted where columns[i] equals
            // code, so CacheImages pairs with iCode and both WayMemo and Waypoints pair with
            // cParent.
            String[] tables = {
                    "Attributes",
                    "CacheMemo",
                    "CacheImages",
                    "Custom",
                    "WayMemo",
                    "Waypoints"
            };
            String[] columns = {"aCode", "Code", "iCode", "cCode", "cParent", "cParent"};
            for (int index = 0; index < tables.length; index++) {
                // Each dependent delete is wrapped on its own, so an error on one table does not
                // skip the tables after it.
                try {
                    database.delete(
                            tables[index],
                            columns[index] + "=?",
                            new String[] {code}
                    );
                } catch (Exception ignored) {
                    // A failure on one related table does not stop the deletion.
                }
            }
            // The Caches row is deleted last and is not wrapped, so a failure here rolls back the
            // whole deletion.
            database.delete("Caches", "Code=?", new String[] {code});
        });
        // The search index is changed only after the commit, and only when the index file exists.
        if (searchIndex != null && searchIndex.isFile()) {
            try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
                    searchIndex.getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READWRITE
            )) {
                database.delete("cache_search", "Code=?", new String[] {code});
            }
        }
    }

    /**
     * Writes new coordinates and their unit-sphere vector into an existing cache_search row. A
     * code without a row is left unchanged, because update does not insert.
     */
    private static void updateIndex(
            File searchIndex,
            String code,
            double latitude,
            double longitude
    ) {
        // A null or absent index file is skipped without error.
        if (searchIndex == null || !searchIndex.isFile()) {
            return;
        }
        double latitudeRadians = Math.toRadians(latitude);
        double longitudeRadians = Math.toRadians(longitude);
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
                searchIndex.getAbsolutePath(),
                null,
                SQLiteDatabase.OPEN_READWRITE
        )) {
            ContentValues values = new ContentValues();
            values.put("Latitude", latitude);
            values.put("Longitude", longitude);
            // X, Y and Z place the point on a unit sphere. Latitude 0 and longitude 90 give X≈0,
            // Y=1, Z=0, and latitude 90 gives Z=1 with X and Y≈0.
            values.put("X", Math.cos(latitudeRadians) * Math.cos(longitudeRadians));
            values.put("Y", Math.cos(latitudeRadians) * Math.sin(longitudeRadians));
            values.put("Z", Math.sin(latitudeRadians));
            database.update("cache_search", values, "Code=?", new String[] {code});
        }
    }

    /**
     * Edits a local log first in LocalLogStore and then in the Logs and LogMemo tables, after
     * which the cache's Found and DNF state is recomputed from the local logs that remain.
     */
    static void updateLog(
            File gsakDatabase,
            File localDatabase,
            long logId,
            String parent,
            String type,
            String date,
            String text
    ) {
        // Only negative ids are local logs. Imported logs are written with ids of at least 1 by
        // importRecentLogs, so they are refused here.
        if (logId >= 0) {
            throw AppError.argument(R.string.error_not_a_local_log);
        }
        // The local log store is changed first and applyAndSync runs afterwards. If the database
        // write then fails, the store keeps the change.
        LocalLogStore.update(localDatabase, logId, parent, type, date, text);
        // If the local database file is absent after the store update, the method returns without
        // opening either database.
        if (!localDatabase.isFile()) {
            return;
        }
        applyAndSync(gsakDatabase, localDatabase, parent, database -> {
            // The old type and date are read before the update, so syncCacheStatus can tell
            // whether the stored Found or DNF date came from this log.
            String[] previous = logState(database, logId, parent);
            if (previous == null) {
                // A log missing from Logs leaves the tables unchanged, but applyAndSync still
                // resyncs the map index.
                return;
            }
            ContentValues log = new ContentValues();
            log.put("lType", type);
            log.put("lDate", date);
            database.update(
                    "Logs",
                    log,
                    "lLogId=? AND lParent=?",
                    new String[] {Long.toString(logId), parent}
            );
            ContentValues memo = new ContentValues();
            memo.put("lText", text);
            database.update(
                    "LogMemo",
                    memo,
                    "lLogId=? AND lParent=?",
                    new String[] {Long.toString(logId), parent}
            );
            // Must follow the update so that the recount sees the new type and date.
            syncCacheStatus(database, parent, previous[0], previous[1]);
            touch(database, parent);
        });
    }

    /**
     * Removes a local log from LocalLogStore and from the Logs and LogMemo tables, then recomputes
     * the cache's Found and DNF state without it.
     */
    static void deleteLog(
            File gsakDatabase,
            File localDatabase,
            long logId,
            String parent
    ) {
        if (logId >= 0) {
            throw AppError.argument(R.string.error_not_a_local_log);
        }
        LocalLogStore.delete(localDatabase, logId, parent);
        if (!localDatabase.isFile()) {
            return;
        }
        applyAndSync(gsakDatabase, localDatabase, parent, database -> {
            // Captured before the delete, because afterwards the row and its type and date are
            // gone.
            String[] previous = logState(database, logId, parent);
            if (previous == null) {
                return;
            }
            database.delete(
                    "LogMemo",
                    "lLogId=? AND lParent=?",
                    new String[] {Long.toString(logId), parent}
            );
            database.delete(
                    "Logs",
                    "lLogId=? AND lParent=?",
                    new String[] {Long.toString(logId), parent}
            );
            // Runs after both deletes so that the removed log no longer counts as a remaining
            // local log.
            syncCacheStatus(database, parent, previous[0], previous[1]);
            touch(database, parent);
        });
    }

    /**
     * Returns the log's type and date as a two-element array, or null when no row matches the id
     * and parent.
     */
    private static String[] logState(SQLiteDatabase database, long logId, String parent) {
        try (Cursor cursor = database.rawQuery(
                "SELECT lType,lDate FROM Logs WHERE lLogId=? AND lParent=?",
                new String[] {Long.toString(logId), parent}
        )) {
            return cursor.moveToFirst()
                    ? new String[] {cursor.getString(0), cursor.getString(1)}
                    : null;
        }
    }

    /**
     * Recomputes the cache's Found and DNF state from the local logs that remain (lLogId<0),
     * newest first by date and then time. previousType and previousDate describe the log before it
     * was edited or removed. They are used only to clear a date that no remaining log can still
     * explain.
     */
    private static void syncCacheStatus(
            SQLiteDatabase database,
            String parent,
            String previousType,
            String previousDate
    ) {
        String latestType = null;
        String latestFoundDate = null;
        String latestDnfDate = null;
        // Rows arrive newest first, so the first row of each kind is the latest one, and later
        // rows cannot replace a value that is already set.
        try (Cursor cursor = database.rawQuery(
                "SELECT lType,lDate FROM Logs WHERE lParent=? AND lLogId<0 AND "
                        + "lType IN ('Found it','Attended','Didn''t find it') "
                        + "ORDER BY lDate DESC,lTime DESC",
                new String[] {parent}
        )) {
            while (cursor.moveToNext()) {
                String type = cursor.getString(0);
                String date = cursor.getString(1);
                // latestType is the type of the newest of the three qualifying log types, whatever
                // kind it is.
                if (latestType == null) {
                    latestType = type;
                }
                if (isFound(type) && latestFoundDate == null) {
                    latestFoundDate = date;
                }
                if ("Didn't find it".equals(type) && latestDnfDate == null) {
                    latestDnfDate = date;
                }
            }
        }
        // COALESCE turns NULL dates into "", so the equals checks below compare strings even for
        // empty columns. A missing cache row also leaves both values as "".
        String currentFoundDate = "";
        String currentDnfDate = "";
        try (Cursor cursor = database.rawQuery(
                "SELECT COALESCE(FoundByMeDate,''),COALESCE(DNFDate,'') FROM Caches WHERE Code=?",
                new String[] {parent}
        )) {
            if (cursor.moveToFirst()) {
                currentFoundDate = cursor.getString(0);
                currentDnfDate = cursor.getString(1);
            }
        }
        ContentValues values = new ContentValues();
        // Example: local logs Found on date B and DNF on an earlier date A give Found=1 with date
        // B and DNF=1 with date A. Because the newest log is Found, the block further down then
        // clears DNF again.
        if (latestFoundDate != null) {
            values.put("Found", 1);
            values.put("FoundByMeDate", latestFoundDate);
        } else if (isFound(previousType) && previousDate.equals(currentFoundDate)) {
            values.put("Found", 0);
            values.put("FoundByMeDate", "");
        }
        if (latestDnfDate != null) {
            values.put("DNF", 1);
            values.put("DNFDate", latestDnfDate);
        } else if ("Didn't find it".equals(previousType) && previousDate.equals(currentDnfDate)) {
            values.put("DNF", 0);
            values.put("DNFDate", "");
        }
        // Runs after the DNF branch so that it overrides it.
        if (isFound(latestType)) {
            // A newer find/visit supersedes cached DNF metadata.
            values.put("DNF", 0);
            values.put("DNFDate", "");
        }
        // When nothing needs changing, the Caches row is not written at all.
        if (values.size() > 0) {
            database.update("Caches", values, "Code=?", new String[] {parent});
        }
    }

    /**
     * True for "Found it" and "Attended" only. A null type returns false, because equals is called
     * on the literals.
     */
    private static boolean isFound(String type) {
        return "Found it".equals(type) || "Attended".equals(type);
    }

    /**
     * Writes one CSV record per visit, terminated by CRLF. The fields are parent, an ISO-style UTC
     * timestamp, type and a quoted note. A blank time becomes noon, so a visit with date D is
     * written as "DT12:00:00Z" in any zone. A stored time is the device's local date and time
     * (addLog), so it is turned into UTC here: 2025-01-05 00:30:00 in Copenhagen (UTC+1) is
     * written as "2025-01-04T23:30:00Z".
     */
    static void exportVisits(OutputStream stream, List<LogItem> visits) {
        // Closing the writer also closes the stream it wraps, so the caller's stream is closed on
        // return.
        try (OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
            for (LogItem visit : visits) {
                // A stored time such as "00:30:00" is parsed as ISO local time. A malformed date
                // or time throws DateTimeParseException, which is not an IOException and is not
                // wrapped below.
                String timestamp = visit.time() == null || visit.time().isBlank()
                        ? visit.date() + "T12:00:00Z"
                        : LocalDateTime.parse(visit.date() + "T" + visit.time()).atZone(ZoneId.systemDefault())
                        .withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "Z";
                // CR and LF become spaces so that each visit stays on one line, and quotes are
                // doubled for CSV: say "hi" becomes say ""hi"".
                String note = visit.text() == null
                        ? ""
                        : visit.text()
                        .replace("\r", " ")
                        .replace("\n", " ")
                        .replace("\"", "\"\"");
                // Parent and type are written without quotes; only the note is enclosed in quotes.
                writer.write(visit.parent() + "," + timestamp + "," + visit.type()
                        + ",\"" + note + "\"\r\n");
            }
        } catch (IOException exception) {
            // I/O failures are rethrown unchecked so that the method can be called without a
            // throws clause.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Appends visits by building a new file from the old content plus the new records, then
     * replacing the destination with it. An empty list leaves the destination untouched.
     */
    static void appendVisits(File destination, List<LogItem> visits) throws IOException {
        if (visits.isEmpty()) {
            return;
        }
        // The temporary file is placed in the destination's own directory so that the final move
        // stays on the same file system and can be an atomic rename.
        File temporary = File.createTempFile("geocaching_visits-", ".tmp",
                destination.getAbsoluteFile().getParentFile());
        try {
            try (OutputStream output = new FileOutputStream(temporary)) {
                if (destination.exists()) {
                    Files.copy(destination.toPath(), output);
                    // Reads only the last byte of the existing file. Content ending in "x" gets
                    // CRLF appended, and content ending in a bare CR gets only LF.
                    if (destination.length() > 0) {
                        try (RandomAccessFile existing = new RandomAccessFile(destination, "r")) {
                            existing.seek(existing.length() - 1);
                            int last = existing.read();
                            // Make sure the existing content ends with a line separator
                            // before new records are appended.
                            if (last != '\n') {
                                if (last != '\r') {
                                    output.write('\r');
                                }
                                output.write('\n');
                            }
                        }
                    }
                }
                // exportVisits closes output when it finishes, and the enclosing try closes it
                // again on exit.
                exportVisits(output, visits);
            }
            try {
                // Tries an atomic replacement first, so a reader sees either the old or the new
                // file.
                Files.move(temporary.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // If the file system cannot move atomically, it falls back to a plain replacement.
                Files.move(temporary.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Removes the temporary file after any failure. After a successful move the file no
            // longer exists, so this does nothing.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * Creates a user waypoint under a cache with a generated code and an empty URL memo, then
     * stamps the parent cache.
     */
    static void addWaypoint(
            File gsakDatabase,
            File localDatabase,
            String parent,
            String name,
            double latitude,
            double longitude,
            String note
    ) {
        // The current time in milliseconds is written in base 36 and upper-cased. Only the last
        // seven characters are kept, so a token ABCDEFGH yields the code UBCDEFGH and the prefix
        // UB.
        String token = Long.toString(System.currentTimeMillis(), 36)
                .toUpperCase(Locale.ROOT);
        String code = "U" + token.substring(Math.max(0, token.length() - 7));
        // Always "U" plus the first of the seven kept digits.
        String prefix = code.substring(0, Math.min(2, code.length()));
        // cDate is the device-local date, in the same format as today().
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        applyAndSync(gsakDatabase, localDatabase, parent, database -> {
            ContentValues waypoint = new ContentValues();
            waypoint.put("cParent", parent);
            waypoint.put("cCode", code);
            waypoint.put("cPrefix", prefix);
            waypoint.put("cName", name);
            waypoint.put("cType", "Reference Point");
            waypoint.put("cLat", Double.toString(latitude));
            waypoint.put("cLon", Double.toString(longitude));
            // cByUser 1 is what lets updateWaypoint and deleteWaypoint find this row through their
            // cByUser<>0 filter.
            waypoint.put("cByUser", 1);
            waypoint.put("cDate", date);
            waypoint.put("cFlag", 1);
            waypoint.put("sB1", 0);
            if (database.insertOrThrow("Waypoints", null, waypoint) < 0) {
                throw new IllegalStateException();
            }
            ContentValues memo = new ContentValues();
            memo.put("cParent", parent);
            memo.put("cCode", code);
            memo.put("cComment", note);
            memo.put("cUrl", "");
            database.insertOrThrow("WayMemo", null, memo);
            touch(database, parent);
        });
    }

    /**
     * Records a new log locally in LocalLogStore, mirrors it into Logs and LogMemo, and updates
     * the cache's Found and DNF state from its type.
     */
    static void addLog(
            File gsakDatabase,
            File localDatabase,
            String parent,
            String type,
            String date,
            String comment
    ) {
        // The time is device-local, and exportVisits later turns it into UTC.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        String cacheName = "";
        // The cache name is always read from localDatabase, read-only, even when the write targets
        // gsakDatabase. A missing row leaves the name as "".
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
                localDatabase.getAbsolutePath(),
                null,
                SQLiteDatabase.OPEN_READONLY
        )) {
            try (Cursor cursor = database.rawQuery(
                    "SELECT Name FROM Caches WHERE Code=?",
                    new String[] {parent}
            )) {
                if (cursor.moveToFirst()) {
                    cacheName = cursor.getString(0);
                }
            }
        }
        // The store is written before the database transaction, and its returned id becomes lLogId
        // for both rows inserted below.
        long logId = LocalLogStore.saveNew(
                localDatabase,
                parent,
                cacheName,
                type,
                date,
                time,
                comment
        );
        applyAndSync(gsakDatabase, localDatabase, parent, database -> {
            ContentValues log = new ContentValues();
            log.put("lParent", parent);
            log.put("lLogId", logId);
            log.put("lType", type);
            log.put("lBy", "");
            log.put("lDate", date);
            log.put("lLat", "");
            log.put("lLon", "");
            log.put("lEncoded", 0);
            log.put("lownerid", -1);
            log.put("lHasHtml", 0);
            log.put("lIsowner", 1);
            log.put("lTime", time);
            database.insertOrThrow("Logs", null, log);
            ContentValues memo = new ContentValues();
            memo.put("lParent", parent);
            memo.put("lLogId", logId);
            memo.put("lText", comment);
            database.insertOrThrow("LogMemo", null, memo);
            ContentValues cache = new ContentValues();
            // Found or Attended sets Found and clears DNF. A DNF sets only DNF and leaves Found as
            // it is, and any other type only updates LastUserDate.
            if ("Found it".equals(type) || "Attended".equals(type)) {
                cache.put("Found", 1);
                cache.put("FoundByMeDate", date);
                cache.put("DNF", 0);
                cache.put("DNFDate", "");
            } else if ("Didn't find it".equals(type)) {
                cache.put("DNF", 1);
                cache.put("DNFDate", date);
            }
            cache.put("LastUserDate", date);
            database.update("Caches", cache, "Code=?", new String[] {parent});
        });
    }

    /**
     * Imports a cache from a JSON object into Caches, CacheMemo and up to ten logs, replacing
     * conflicting rows, and then writes or replaces its row in the search index.
     */
    static void importCache(
            File gsakDatabase,
            File localDatabase,
            File searchIndex,
            String code,
            JSONObject geocache
    ) {
        // optString returns "" for absent keys, so missing title, owner, state and similar fields
        // are stored as empty strings.
        String name = geocache.optString("title");
        String cacheType = geocache.optString("typeCode", "U");
        String container = geocache.optString("size", "Other");
        double difficulty = number(geocache, "difficulty", 1.0);
        double terrain = number(geocache, "terrain", 1.0);
        // optDouble without a default returns NaN for a missing or non-numeric value.
        double latitude = geocache.optDouble("latitude");
        double longitude = geocache.optDouble("longitude");
        applyAndSync(gsakDatabase, localDatabase, code, database -> {
            ContentValues cache = new ContentValues();
            cache.put("Code", code);
            cache.put("Name", name);
            cache.put("CacheType", cacheType);
            cache.put("Container", container);
            cache.put("Difficulty", difficulty);
            cache.put("Terrain", terrain);
            cache.put("Latitude", latitude);
            cache.put("Longitude", longitude);
            cache.put("LatOriginal", 0);
            cache.put("LonOriginal", 0);
            cache.put("Archived", 0);
            cache.put("TempDisabled", 0);
            cache.put("Found", 0);
            cache.put("UserFlag", 0);
            cache.put("HasCorrected", 0);
            cache.put("FavPoints", geocache.optInt("favorites", 0));
            cache.put("IsOwner", 0);
            cache.put("DNF", 0);
            cache.put("FTF", 0);
            cache.put("IsPremium", 0);
            cache.put("HasTravelBug", 0);
            cache.put("OwnerName", geocache.optString("owner"));
            cache.put("PlacedBy", geocache.optString("owner"));
            cache.put("PlacedDate", geocache.optString("placedDate"));
            cache.put("State", geocache.optString("state"));
            cache.put("County", geocache.optString("county"));
            // If an existing row conflicts on a unique key, it is replaced. Fields set here, such
            // as Found, UserFlag and HasCorrected, then start at 0 again.
            if (database.insertWithOnConflict(
                    "Caches",
                    null,
                    cache,
                    SQLiteDatabase.CONFLICT_REPLACE
            ) < 0) {
                throw AppError.state(R.string.error_cache_insert_failed);
            }
            // A memo failure is swallowed inside the transaction, so the cache row is still
            // committed.
            try {
                ContentValues memo = new ContentValues();
                memo.put("Code", code);
                memo.put("LongDescription", geocache.optString("description"));
                memo.put("Hints", geocache.optString("hint"));
                database.insertWithOnConflict(
                        "CacheMemo",
                        null,
                        memo,
                        SQLiteDatabase.CONFLICT_REPLACE
                );
            } catch (Exception ignored) {
                // A failed memo insert does not stop the cache import.
            }
            importRecentLogs(database, code, geocache.optJSONArray("logs"));
        });
        // Unlike updateIndex, this inserts the row or replaces it, so a cache that is new to the
        // index gains a row.
        if (searchIndex != null && searchIndex.isFile()) {
            double latitudeRadians = Math.toRadians(latitude);
            double longitudeRadians = Math.toRadians(longitude);
            try (SQLiteDatabase index = SQLiteDatabase.openDatabase(
                    searchIndex.getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READWRITE
            )) {
                ContentValues values = new ContentValues();
                values.put("Code", code);
                values.put("Name", name);
                // The search columns hold DatabaseMirror.normalize forms of code and name, next to
                // the raw values.
                values.put("CodeSearch", DatabaseMirror.normalize(code));
                values.put("NameSearch", DatabaseMirror.normalize(name));
                values.put("CacheType", cacheType);
                values.put("Latitude", latitude);
                values.put("Longitude", longitude);
                values.put("X", Math.cos(latitudeRadians) * Math.cos(longitudeRadians));
                values.put("Y", Math.cos(latitudeRadians) * Math.sin(longitudeRadians));
                values.put("Z", Math.sin(latitudeRadians));
                index.insertWithOnConflict(
                        "cache_search",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE
                );
            }
        }
    }

    /**
     * Reads a number that may be given as a string or as a number and may use a decimal comma.
     * "2,5" gives 2.5 and 3 gives 3.0, while a missing key yields "1.0" and then 1.0. Unparsable
     * text such as "x" returns the fallback.
     */
    private static double number(JSONObject source, String name, double fallback) {
        try {
            return Double.parseDouble(source.optString(name, Double.toString(fallback)).replace(',', '.'));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static void importRecentLogs(
            SQLiteDatabase database,
            String parent,
            JSONArray logs
    ) {
        if (logs == null) {
            return;
        }
        // Only the first ten array entries are considered, whatever the array's length.
        for (int index = 0; index < Math.min(10, logs.length()); index++) {
            try {
                JSONObject log = logs.getJSONObject(index);
                // Ids are at least 1, so imported logs never look local to updateLog and
                // deleteLog. A missing id falls back to position plus one, so the third entry gets
                // 3, and an id of 0 or below becomes 1.
                long id = Math.max(1, log.optLong("id", index + 1));
                ContentValues row = new ContentValues();
                row.put("lParent", parent);
                row.put("lLogId", id);
                // The free-form type from the source is mapped onto the fixed set of names that
                // syncCacheStatus and isFound compare against.
                row.put("lType", normalizeImportedLogType(log.optString("type")));
                row.put("lBy", log.optString("by"));
                row.put("lDate", log.optString("date"));
                row.put("lLat", "");
                row.put("lLon", "");
                row.put("lEncoded", 0);
                row.put("lownerid", -1);
                row.put("lHasHtml", 0);
                row.put("lIsowner", 0);
                // An empty lTime means syncCacheStatus sorts these logs only by date.
                row.put("lTime", "");
                database.insertWithOnConflict(
                        "Logs",
                        null,
                        row,
                        SQLiteDatabase.CONFLICT_REPLACE
                );
                ContentValues memo = new ContentValues();
                memo.put("lParent", parent);
                memo.put("lLogId", id);
                memo.put("lText", log.optString("text"));
                database.insertWithOnConflict(
                        "LogMemo",
                        null,
                        memo,
                        SQLiteDatabase.CONFLICT_REPLACE
                );
            } catch (Exception ignored) {
                // A failed log record does not prevent the cache itself from importing.
            }
        }
    }

    /**
     * The checks run in order and the first match wins. The "ikke fund" test must stay ahead of
     * "fundet", which it also contains. "Will attend" only announces a visit, so like anything
     * unmatched it becomes "Write note".
     */
    private static String normalizeImportedLogType(String type) {
        // The caller passes optString output, which is "" for a missing type, and "" matches
        // nothing and ends as "Write note".
        String value = type.toLowerCase(Locale.ROOT);
        if (value.contains("didn't") || value.contains("not find") || value.contains("ikke fund")) {
            return "Didn't find it";
        }
        // "Will Attend" lowercases to "will attend" and is skipped here. It contains no later
        // keyword, so it falls through to "Write note".
        if (value.contains("attend") && !value.contains("will attend")) {
            return "Attended";
        }
        if (value.contains("found") || value.contains("fundet")) {
            return "Found it";
        }
        if (value.contains("archive")) {
            return "Archive";
        }
        if (value.contains("disable")) {
            return "Temporarily Disable Listing";
        }
        if (value.contains("enable")) {
            return "Enable Listing";
        }
        if (value.contains("publish")) {
            return "Publish Listing";
        }
        return "Write note";
    }

    /**
     * Saves the user's note for a cache, creating the CacheMemo row when none exists, and updates
     * the note markers on the Caches row.
     */
    static void setUserNote(
            File gsakDatabase,
            File localDatabase,
            String code,
            String note
    ) {
        applyAndSync(gsakDatabase, localDatabase, code, database -> {
            ContentValues memo = new ContentValues();
            memo.put("UserNote", note);
            // A return of zero rows means the cache has no memo row yet, so one is inserted with
            // Code added.
            if (database.update("CacheMemo", memo, "Code=?", new String[] {code}) == 0) {
                memo.put("Code", code);
                database.insertOrThrow("CacheMemo", null, memo);
            }
            ContentValues cache = new ContentValues();
            // A blank note, empty or whitespace only, counts as no note: HasUserNote becomes 0 and
            // UserNoteDate becomes "".
            cache.put("HasUserNote", note.isBlank() ? 0 : 1);
            cache.put("UserNoteDate", note.isBlank() ? "" : today());
            cache.put("LastUserDate", today());
            database.update("Caches", cache, "Code=?", new String[] {code});
        });
    }

    /**
     * Stamps the parent cache's LastUserDate with today's date. Callers run it inside their
     * action, so it commits or rolls back with their changes.
     */
    private static void touch(SQLiteDatabase database, String parent) {
        ContentValues values = new ContentValues();
        values.put("LastUserDate", today());
        database.update("Caches", values, "Code=?", new String[] {parent});
    }

    /**
     * The device-local date formatted as yyyy-MM-dd. A new formatter is made on each call, since
     * SimpleDateFormat is not thread-safe.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Writes go to exactly one file: gsakDatabase when it is given, otherwise localDatabase. The
     * map index for parent is synced only after the write has committed, so a failed action
     * leaves the index untouched.
     */
    private static void applyAndSync(
            File gsakDatabase,
            File localDatabase,
            String parent,
            Action action
    ) {
        // The file is checked before opening, so a missing or read-only file fails with a clear
        // error instead of an SQLite open error.
        if (gsakDatabase != null) {
            if (!gsakDatabase.isFile() || !gsakDatabase.canWrite()) {
                throw AppError.state(R.string.error_the_selected_gsak_database_is_not_writable);
            }
            apply(gsakDatabase, action);
            // Runs only after apply returned, so only committed writes are reported to
            // DirectDatabase.
            DirectDatabase.noteLocalWrite(CacheDbApplication.instance(), gsakDatabase);
        } else {
            if (localDatabase == null || !localDatabase.isFile()) {
                throw AppError.state(R.string.error_local_database_is_unavailable);
            }
            apply(localDatabase, action);
        }
        // The index beside a local database is always named search.db3 in its directory. For
        // gsakDatabase the location comes from DirectDatabase.searchIndexFor.
        File database = gsakDatabase == null ? localDatabase : gsakDatabase;
        File index = gsakDatabase == null
                ? new File(localDatabase.getParentFile(), "search.db3")
                : DirectDatabase.searchIndexFor(CacheDbApplication.instance(), gsakDatabase);
        // Reached whenever the action returned normally, including actions that returned early
        // without changing anything.
        MapDataIndex.syncParent(database, index, parent);
    }

    /**
     * Opens the file read-write and runs the action in one transaction. setTransactionSuccessful
     * is reached only when run returns normally, so any exception makes endTransaction roll back,
     * and the exception then propagates after the database is closed.
     */
    private static void apply(File database, Action action) {
        try (SQLiteDatabase target = SQLiteDatabase.openDatabase(
                database.getAbsolutePath(),
                null,
                SQLiteDatabase.OPEN_READWRITE
        )) {
            target.beginTransaction();
            try {
                action.run(target);
                target.setTransactionSuccessful();
            } finally {
                target.endTransaction();
            }
        }
    }

    /**
     * The private constructor prevents instances, because every member is static.
     */
    private GsakWriter() {
    }
}
