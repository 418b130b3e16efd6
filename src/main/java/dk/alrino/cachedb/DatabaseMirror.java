/*
 * Mirrors a user-selected SQLite database into app-private storage under a directory keyed by the
 * source URI, and keeps a search index database beside the active copy. prepare streams the source
 * into a temporary file while hashing it with SHA-256, and rejects the copy if the source's size
 * or modification time changed during the read. It then checks the copy's schema and integrity,
 * and either reuses the known mirror or moves the copy into a directory named after its hash. A
 * SharedPreferences file named database_mirrors holds, per key, the active database path, the
 * source hash, the size and the modification time, and known and cached read those entries without
 * opening the source. rebuildIndex fills a cache_search table, lets MapDataIndex add to the same
 * index, and stamps the index version. cached and prepare compare that version against
 * MapDataIndex.VERSION to decide whether an index is stale.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.CancellationSignal;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * Copies the selected GSAK database into app-private storage and keeps a
 * search index next to each verified copy.
 */
public final class DatabaseMirror {
    /**
     * refreshed is true only when prepare activated a new hash directory while a mirror already
     * existed for the key; known, cached and the reuse paths in prepare report false.
     */
    public record Result(File database, File searchIndex, boolean refreshed) {}
    /**
     * The key is a 32-bit String.hashCode of the URI text in hex, so it tells URIs apart only as
     * far as hashCode does. It names both the directory under files/databases and the prefix of
     * every preference entry for that source.
     */
    private static String key(DocumentFile source) {
        return Integer.toHexString(source.getUri().toString().hashCode());
    }

    /**
     * Returns the known mirror only when its search.db3 exists and reports the current index
     * version, otherwise null. It reads no bytes from the source document, so callers can show a
     * mirror quickly and call prepare when this returns null.
     */
    public static Result cached(Context ctx, DocumentFile sourceFile) {
        Result known = known(ctx, sourceFile);
        return known != null && known.searchIndex().isFile()
                && indexVersion(known.searchIndex()) == MapDataIndex.VERSION ? known : null;
    }

    /**
     * The database is the path stored under "<key>.active", or sqlite.db3 in the key directory
     * when no pointer is stored. The index is always search.db3 in the same directory as that
     * database. A pointer whose file no longer exists yields null.
     */
    private static Result known(Context ctx, DocumentFile sourceFile) {
        File root = new File(ctx.getFilesDir(), "databases/" + key(sourceFile));
        SharedPreferences prefs = ctx.getSharedPreferences("database_mirrors", Context.MODE_PRIVATE);
        String pointerKey = key(sourceFile) + ".active";
        String pointer = prefs.getString(pointerKey, null);
        File database = pointer == null ? new File(root, "sqlite.db3") : new File(pointer);
        File index = new File(database.getParentFile(), "search.db3");
        return database.isFile() ? new Result(database, index, false) : null;
    }

    /**
     * Uses a no-op progress callback and a fresh CancellationSignal that nothing else holds, so
     * this call cannot be cancelled.
     */
    public static Result prepare(Context ctx, DocumentFile sourceFile) throws Exception {
        return prepare(ctx, sourceFile, () -> {}, new CancellationSignal());
    }

    /**
     * searchRefreshStarted runs just before an index rebuild, at most once per call. Cancellation
     * is checked on entry, after each read chunk and inside rebuildIndex, and it surfaces as
     * OperationCanceledException.
     */
    static Result prepare(Context ctx, DocumentFile sourceFile, Runnable searchRefreshStarted,
                          CancellationSignal cancellationSignal) throws Exception {
        cancellationSignal.throwIfCanceled();
        String key = key(sourceFile);
        File root = new File(ctx.getFilesDir(), "databases/" + key);
        if (!root.exists() && !root.mkdirs()) {
            throw AppError.state(R.string.error_cannot_create_database_directory);
        }
        File db = new File(root, "sqlite.db3");
        File local = new File(root, "local_changes.db3");
        File pendingRestore = new File(root, "local_restore.pending");
        // The pending marker is deleted only after restoreLocalChanges returns, so a failed
        // restore leaves the marker and is retried on the next call. The restore targets
        // sqlite.db3 in the key root, not a hash directory.
        if (pendingRestore.isFile() && db.isFile()) {
            restoreLocalChanges(db, local);
            pendingRestore.delete();
        }
        LocalLogStore.migrate(ctx);

        SharedPreferences prefs = ctx.getSharedPreferences("database_mirrors", Context.MODE_PRIVATE);
        Result known = known(ctx, sourceFile);
        // Size and modification time are sampled before the copy and again after it, so a writer
        // touching the document mid-read is detected below.
        long metadataSize = sourceFile.length();
        long metadataModified = sourceFile.lastModified();
        File tmp = new File(root, "source.new");
        String hash;
        // The digest is updated with exactly the bytes written to tmp, so the hash describes the
        // copy that will be moved into place.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = ctx.getContentResolver().openInputStream(sourceFile.getUri());
             FileOutputStream out = new FileOutputStream(tmp)) {
            if (in == null) throw AppError.state(R.string.error_cannot_read_source_database);
            byte[] buffer = new byte[1 << 16];
            int n;
            while ((n = in.read(buffer)) != -1) {
                cancellationSignal.throwIfCanceled();
                digest.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
            // Forcing the bytes to storage before validation and the atomic move means a crash
            // cannot leave a hash directory holding a partly written database.
            out.getFD().sync();
        }
        long size = sourceFile.length();
        long modified = sourceFile.lastModified();
        // Each metadata comparison applies only when both samples are positive, because a
        // DocumentFile reports 0 when a value is unknown. For example, sizes of 1000 before and
        // 1200 after are rejected. If the size before was unknown (0) and 1200 after, the first
        // clause is skipped, but a tmp file of 1000 bytes still fails the third clause.
        if ((metadataSize > 0 && size > 0 && metadataSize != size)
                || (metadataModified > 0 && modified > 0 && metadataModified != modified)
                || (size > 0 && tmp.length() != size)) {
            tmp.delete();
            throw AppError.state(R.string.error_source_changed_during_verification);
        }
        validateSource(tmp);
        // The lowercase hex digest, 64 characters, is both the stored fingerprint and the name of
        // the version directory.
        hash = java.util.HexFormat.of().formatHex(digest.digest());
        String trustedHash = prefs.getString(key + ".sourceHash", null);
        // The source counts as unchanged when its hash equals the recorded one. When no hash is
        // recorded yet, the existing mirror file is re-read in full and hashed for the comparison.
        boolean sameSource = known != null && (hash.equals(trustedHash)
                || (trustedHash == null && hash.equals(hashFile(known.database()))));
        // This branch applies when no hash is recorded and the bytes differ from the mirror, but
        // size and modification time equal the stored values. The fresh copy is then discarded,
        // the existing mirror is kept, and the new hash becomes the recorded fingerprint.
        boolean metadataOnly = known != null && trustedHash == null && !sameSource
                && metadataSize == prefs.getLong(key + ".size", -1L)
                && metadataModified == prefs.getLong(key + ".modified", -1L);
        if (metadataOnly) {
            tmp.delete();
            if (!known.searchIndex().isFile() || indexVersion(known.searchIndex()) != MapDataIndex.VERSION) {
                searchRefreshStarted.run();
                rebuildIndex(known.database(), known.searchIndex(), cancellationSignal);
            }
            // commit is synchronous; a false result aborts with an error even though the index may
            // already have been rebuilt.
            if (!prefs.edit().putString(key + ".sourceHash", hash).commit()) {
                throw AppError.state(R.string.error_cannot_record_source_fingerprint);
            }
            return known;
        }
        // For unchanged content the copy is dropped, a stale index is rebuilt in place, and the
        // stored hash, size and time are refreshed with the post-copy samples.
        if (sameSource) {
            tmp.delete();
            if (!known.searchIndex().isFile() || indexVersion(known.searchIndex()) != MapDataIndex.VERSION) {
                searchRefreshStarted.run();
                rebuildIndex(known.database(), known.searchIndex(), cancellationSignal);
            }
            prefs.edit().putString(key + ".sourceHash", hash)
                    .putLong(key + ".size", size).putLong(key + ".modified", modified).commit();
            return known;
        }
        // Naming the directory after the content hash makes identical bytes land in the same
        // directory, so returning to an earlier file reuses its copy and index.
        File versionRoot = new File(root, hash);
        if (!versionRoot.isDirectory() && !versionRoot.mkdirs()) {
            throw AppError.state(R.string.error_cannot_create_verified_database_directory);
        }
        db = new File(versionRoot, "sqlite.db3");
        File index = new File(versionRoot, "search.db3");
        // tmp and versionRoot both live under root, which the atomic move relies on. When a copy
        // for this hash already exists, the new bytes are simply discarded.
        if (!db.isFile()) Files.move(tmp.toPath(), db.toPath(),
                StandardCopyOption.ATOMIC_MOVE);
        else tmp.delete();
        if (!index.isFile() || indexVersion(index) != MapDataIndex.VERSION) {
            searchRefreshStarted.run();
            rebuildIndex(db, index, cancellationSignal);
        }
        // The active pointer moves only after the database and a current index are in place. An
        // exception anywhere above leaves the pointer on the previous mirror.
        if (!prefs.edit().putString(key + ".active", db.getAbsolutePath())
                .putString(key + ".sourceHash", hash)
                .putLong(key + ".size", size).putLong(key + ".modified", modified).commit()) {
            throw AppError.state(R.string.error_cannot_activate_verified_database);
        }
        LocalLogStore.migrate(ctx);
        return new Result(db, index, known != null);
    }

    /**
     * Produces the same lowercase hex SHA-256 format as prepare's streaming digest, so the two
     * strings compare directly.
     */
    private static String hashFile(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[1 << 16];
            int n;
            while ((n = in.read(buffer)) != -1) md.update(buffer, 0, n);
        }
        return java.util.HexFormat.of().formatHex(md.digest());
    }

    private static void validateSource(File file) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            for (String table : new String[]{"Caches", "CacheMemo", "Waypoints", "Logs"}) {
                try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
                        new String[]{table})) {
                    if (!c.moveToFirst()) throw AppError.state(R.string.error_missing_gsak_table, table);
                }
            }
            try (Cursor c = db.rawQuery("PRAGMA integrity_check", null)) {
                if (!c.moveToFirst() || !"ok".equalsIgnoreCase(c.getString(0))) {
                    throw AppError.state(R.string.error_invalid_source_database);
                }
            }
        }
    }

    /**
     * Snapshots locally authored rows into a side database. Logs with a negative lLogId and
     * waypoints with nonzero cByUser count as local. The tables are created before the source
     * check, so even a missing source leaves an empty schema for restoreLocalChanges to read.
     * Clearing and refilling both tables in one transaction replaces the snapshot wholesale, or
     * leaves the previous one intact on failure. Any exception is rethrown as AppError.
     */
    private static void preserveLocalChanges(File database, File local) {
        try (SQLiteDatabase localDb = SQLiteDatabase.openOrCreateDatabase(local, null)) {
            localDb.execSQL("CREATE TABLE IF NOT EXISTS local_logs (id INTEGER,parent TEXT,type TEXT,author TEXT,date TEXT,time TEXT,text TEXT,PRIMARY KEY(id,parent))");
            localDb.execSQL("CREATE TABLE IF NOT EXISTS local_waypoints (parent TEXT,code TEXT,prefix TEXT,name TEXT,type TEXT,lat TEXT,lon TEXT,date TEXT,flag INTEGER,sb1 INTEGER,comment TEXT,PRIMARY KEY(parent,code))");
            if (!database.isFile()) return;
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY)) {
                localDb.beginTransaction();
                try {
                    localDb.delete("local_logs", null, null);
                    // The LEFT JOIN keeps logs that have no LogMemo row, and COALESCE gives them
                    // empty text instead of null.
                    try (Cursor c = db.rawQuery("SELECT L.lLogId,L.lParent,L.lType,L.lBy,L.lDate,L.lTime,COALESCE(M.lText,'') FROM Logs L LEFT JOIN LogMemo M ON M.lParent=L.lParent AND M.lLogId=L.lLogId WHERE L.lLogId<0",
                            null)) {
                        while (c.moveToNext()) {
                            android.content.ContentValues v = new android.content.ContentValues();
                            v.put("id", c.getLong(0)); v.put("parent", c.getString(1));
                            v.put("type", c.getString(2)); v.put("author", c.getString(3));
                            v.put("date", c.getString(4)); v.put("time", c.getString(5));
                            v.put("text", c.getString(6));
                            localDb.insertOrThrow("local_logs", null, v);
                        }
                    }
                    localDb.delete("local_waypoints", null, null);
                    try (Cursor c = db.rawQuery("SELECT W.cParent,W.cCode,W.cPrefix,W.cName,W.cType,W.cLat,W.cLon,W.cDate,W.cFlag,W.sB1,COALESCE(M.cComment,'') FROM Waypoints W LEFT JOIN WayMemo M ON M.cParent=W.cParent AND M.cCode=W.cCode WHERE W.cByUser<>0",
                            null)) {
                        while (c.moveToNext()) {
                            android.content.ContentValues v = new android.content.ContentValues();
                            // The first eight cursor columns map by position onto these names as
                            // strings; flag and sb1 are read as integers at positions 8 and 9.
                            String[] names = {"parent", "code", "prefix", "name", "type", "lat", "lon", "date"};
                            for (int i = 0; i < names.length; i++) v.put(names[i], c.getString(i));
                            v.put("flag", c.getInt(8));
                            v.put("sb1", c.getInt(9)); v.put("comment", c.getString(10));
                            localDb.insertOrThrow("local_waypoints", null, v);
                        }
                    }
                    localDb.setTransactionSuccessful();
                } finally {
                    localDb.endTransaction();
                }
            }
        } catch (Exception e) {
            throw AppError.state(R.string.error_cannot_preserve_local_field_changes, e);
        }
    }

    /**
     * Does nothing when no snapshot file exists. Rows are written with CONFLICT_REPLACE, so any
     * existing row with the same key is overwritten. All inserts and the status recalculation
     * share one transaction, so a failure rolls back all of them.
     */
    private static void restoreLocalChanges(File database, File local) {
        if (!local.isFile()) return;
        try (SQLiteDatabase localDb = SQLiteDatabase.openDatabase(local.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY);
             SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null,
                     SQLiteDatabase.OPEN_READWRITE)) {
            db.beginTransaction();
            try {
                try (Cursor c = localDb.rawQuery("SELECT id,parent,type,author,date,time,text FROM local_logs",
                        null)) {
                    while (c.moveToNext()) {
                        android.content.ContentValues log = new android.content.ContentValues();
                        log.put("lLogId", c.getLong(0)); log.put("lParent", c.getString(1));
                        log.put("lType", c.getString(2)); log.put("lBy", c.getString(3));
                        log.put("lDate", c.getString(4)); log.put("lTime", c.getString(5));
                        // Columns that the snapshot does not carry are filled with fixed values.
                        log.put("lLat", "");
                        log.put("lLon", ""); log.put("lEncoded", 0); log.put("lownerid", -1);
                        log.put("lHasHtml", 0); log.put("lIsowner", 1);
                        db.insertWithOnConflict("Logs", null, log, SQLiteDatabase.CONFLICT_REPLACE);
                        android.content.ContentValues memo = new android.content.ContentValues();
                        memo.put("lLogId", c.getLong(0)); memo.put("lParent", c.getString(1));
                        memo.put("lText", c.getString(6));
                        db.insertWithOnConflict("LogMemo", null, memo, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                try (Cursor c = localDb.rawQuery("SELECT parent,code,prefix,name,type,lat,lon,date,flag,sb1,comment FROM local_waypoints",
                        null)) {
                    while (c.moveToNext()) {
                        android.content.ContentValues waypoint = new android.content.ContentValues();
                        waypoint.put("cParent", c.getString(0)); waypoint.put("cCode", c.getString(1));
                        waypoint.put("cPrefix", c.getString(2)); waypoint.put("cName", c.getString(3));
                        waypoint.put("cType", c.getString(4)); waypoint.put("cLat", c.getString(5));
                        waypoint.put("cLon", c.getString(6)); waypoint.put("cDate", c.getString(7));
                        waypoint.put("cFlag", c.getInt(8)); waypoint.put("sB1", c.getInt(9));
                        // Setting cByUser to 1 satisfies the cByUser<>0 filter in
                        // preserveLocalChanges, so restored waypoints are captured again by the
                        // next snapshot.
                        waypoint.put("cByUser", 1);
                        db.insertWithOnConflict("Waypoints", null, waypoint, SQLiteDatabase.CONFLICT_REPLACE);
                        android.content.ContentValues memo = new android.content.ContentValues();
                        memo.put("cParent", c.getString(0)); memo.put("cCode", c.getString(1));
                        memo.put("cComment", c.getString(10)); memo.put("cUrl", "");
                        db.insertWithOnConflict("WayMemo", null, memo, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                // Runs inside the same transaction after the logs are inserted, so it sees the
                // restored rows.
                restoreLocalStatus(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * For each cache with negative-id logs, the latest "Found it", "Attended" or "Didn't find it"
     * log is chosen by comparing lDate and then lTime as text. If a Found it log sorts after a DNF
     * log, the row gets Found=1, DNF=0 and an empty DNFDate. A DNF winner sets DNF and DNFDate but
     * leaves Found untouched. LastUserDate takes the winning log's date either way.
     */
    private static void restoreLocalStatus(SQLiteDatabase db) {
        try (Cursor parents = db.rawQuery("SELECT DISTINCT lParent FROM Logs WHERE lLogId<0",
                null)) {
            while (parents.moveToNext()) {
                String parent = parents.getString(0);
                try (Cursor latest = db.rawQuery(
                        "SELECT lType,lDate FROM Logs WHERE lParent=? AND lLogId<0 AND lType IN ('Found it','Attended','Didn''t find it') ORDER BY lDate DESC,lTime DESC LIMIT 1",
                        new String[]{parent})) {
                    if (latest.moveToFirst()) {
                        android.content.ContentValues cache = new android.content.ContentValues();
                        String type = latest.getString(0);
                        String date = latest.getString(1);
                        boolean found = "Found it".equals(type) || "Attended".equals(type);
                        if (found) {
                            cache.put("Found", 1);
                            cache.put("FoundByMeDate", date);
                            cache.put("DNF", 0);
                            cache.put("DNFDate", "");
                        } else {
                            cache.put("DNF", 1);
                            cache.put("DNFDate", date);
                        }
                        cache.put("LastUserDate", date);
                        // A code with no matching Caches row updates zero rows without error.
                        db.update("Caches", cache, "Code=?", new String[]{parent});
                    }
                }
            }
        }
    }

    /**
     * Uses a CancellationSignal that nothing else can cancel.
     */
    static void rebuildIndex(File source, File target) {
        rebuildIndex(source, target, new CancellationSignal());
    }

    /**
     * Everything after CREATE TABLE runs in one transaction, and the version is set inside it. An
     * exception or cancellation therefore rolls back the rows and leaves the version unset, which
     * indexVersion callers treat as stale and rebuild.
     */
    static void rebuildIndex(File source, File target, CancellationSignal cancellationSignal) {
        cancellationSignal.throwIfCanceled();
        // Removing the old file lets the CREATE TABLE below, which has no IF NOT EXISTS, start on
        // an empty database.
        if (target.exists()) target.delete();
        try (SQLiteDatabase sourceDatabase = SQLiteDatabase.openDatabase(source.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY);
             SQLiteDatabase index = SQLiteDatabase.openOrCreateDatabase(target, null);
        ) {
            index.execSQL("CREATE TABLE cache_search (Code TEXT PRIMARY KEY, Name TEXT NOT NULL, CodeSearch TEXT NOT NULL, NameSearch TEXT NOT NULL, Latitude REAL, Longitude REAL, CacheType TEXT, X REAL, Y REAL, Z REAL)");
            index.beginTransaction();
            try {
                try (Cursor c = sourceDatabase.rawQuery("SELECT Code,Name,Latitude,Longitude,CacheType FROM Caches", null)) {
                    // The statement is compiled once and reused for every row; clearBindings
                    // resets it between rows.
                    SQLiteStatement insert = index.compileStatement("INSERT INTO cache_search VALUES(?,?,?,?,?,?,?,?,?,?)");
                    while (c.moveToNext()) {
                        cancellationSignal.throwIfCanceled();
                        // A null Name becomes an empty string so that the NOT NULL columns accept
                        // it. bindString rejects null, so a Caches row with a null Code aborts the
                        // rebuild.
                        String code = c.getString(0), name = c.getString(1) == null ? "" : c.getString(1);
                        insert.clearBindings();
                        insert.bindString(1, code); insert.bindString(2, name);
                        insert.bindString(3, normalize(code)); insert.bindString(4, normalize(name));
                        double latitude = c.getDouble(2), longitude = c.getDouble(3);
                        double latitudeRadians = Math.toRadians(latitude);
                        double longitudeRadians = Math.toRadians(longitude);
                        insert.bindDouble(5, latitude); insert.bindDouble(6, longitude);
                        insert.bindString(7, c.getString(4) == null ? "" : c.getString(4));
                        // X, Y and Z are the point's position on a unit sphere. For example,
                        // latitude 0 and longitude 90 give X≈0, Y=1, Z=0, and latitude 90 gives
                        // Z=1. The dot product of two such vectors is the cosine of the angle
                        // between the points.
                        insert.bindDouble(8, Math.cos(latitudeRadians) * Math.cos(longitudeRadians));
                        insert.bindDouble(9, Math.cos(latitudeRadians) * Math.sin(longitudeRadians));
                        insert.bindDouble(10, Math.sin(latitudeRadians));
                        insert.executeInsert();
                    }
                }
                cancellationSignal.throwIfCanceled();
                // MapDataIndex.build writes through the same open index inside this transaction,
                // so its rows commit or roll back together with cache_search.
                MapDataIndex.build(sourceDatabase, index, source, cancellationSignal);
                cancellationSignal.throwIfCanceled();
                index.setVersion(MapDataIndex.VERSION); index.setTransactionSuccessful();
            } finally {
                index.endTransaction();
            }
        }
    }

    /**
     * Any failure to open or read the file yields 0, the same value as an index whose version was
     * never set.
     */
    static int indexVersion(File file) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return db.getVersion();
        } catch (Exception e) { return 0; }
    }

    // Diacritic- and case-insensitive search key.
    public static String normalize(String value) {
        // NFD decomposition splits accented letters into a base letter plus combining marks, which
        // the \p{M} pattern then removes. For example, "Café " becomes "cafe". A null input
        // becomes "".
        String n = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Delegates straight to LocalLogStore.all with the given context.
     */
    public static List<LocalLogEntry> allLocalLogs(Context ctx) {
        return LocalLogStore.all(ctx);
    }

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private DatabaseMirror() {}
}
