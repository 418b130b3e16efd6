/*
 * Keeps locally written logs in one SQLite queue file in the app's files directory, with rows
 * keyed by origin path, log id and parent. Each call opens that file, creates both tables if
 * needed and closes the file when done. saveNew, update and delete change single rows. all() first
 * runs migrate(), which copies logs from legacy backups and mirror databases once per source,
 * using the migrated table to record finished sources, and then returns every row newest first.
 */
package dk.alrino.cachedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Queue of locally written logs, kept in its own database apart from the mirrors. */
final class LocalLogStore {
    private LocalLogStore() { }

    private static File file(Context c) { return new File(c.getFilesDir(), "local_logs.db3"); }

    /**
     * Every mirror maps to the same queue file; the mirror's path is stored per row by values()
     * instead.
     */
    private static File file(File origin) { return file(CacheDbApplication.instance()); }

    private static SQLiteDatabase open(File f) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        // The composite key lets one id recur under different origins or parents, and makes
        // insertOrThrow fail on an exact duplicate.
        db.execSQL("CREATE TABLE IF NOT EXISTS queue (origin TEXT NOT NULL,id INTEGER NOT NULL,parent TEXT NOT NULL,cache_name TEXT,type TEXT,author TEXT,date TEXT,time TEXT,text TEXT,PRIMARY KEY(origin,id,parent))");
        db.execSQL("CREATE TABLE IF NOT EXISTS migrated (origin TEXT PRIMARY KEY)");
        return db;
    }

    private static ContentValues values(File origin, LogItem l) {
        ContentValues v = new ContentValues();
        v.put("origin", origin.getAbsolutePath()); v.put("id", l.id()); v.put("parent", l.parent());
        v.put("cache_name", l.cacheName()); v.put("type", l.type()); v.put("author", l.by());
        v.put("date", l.date()); v.put("time", l.time()); v.put("text", l.text());
        return v;
    }

    static synchronized long saveNew(File mirror, String parent, String cacheName, String type, String date, String time, String text) {
        try (SQLiteDatabase db = open(file(mirror))) { db.beginTransaction();
            // New ids are negative and strictly below the lowest id already queued for this
            // mirror. Example: at 1000 ms the start is -1000, and if -1000 is already the minimum,
            // the new id becomes -1001. Reading the minimum and inserting in one transaction under
            // the class lock keeps two saves from taking the same id.
            try { long id = -System.currentTimeMillis();
            try (Cursor c = db.rawQuery("SELECT MIN(id) FROM queue WHERE origin=?", new String[] { mirror.getAbsolutePath() }))
            { if (c.moveToFirst() && !c.isNull(0)) id = Math.min(id, c.getLong(0) - 1); }
            // Logs written here are stored with an empty author.
            db.insertOrThrow("queue", null, values(mirror, new LogItem(id, parent, cacheName, type, "", date, time, text)));
            db.setTransactionSuccessful(); return id; } finally { db.endTransaction(); } }
    }

    static void delete(File mirror, long id, String parent) {
        // Matching the full key removes only the log with this origin, id and parent; no match
        // removes nothing.
        try (SQLiteDatabase db = open(file(mirror))) { db.delete("queue", "origin=? AND id=? AND parent=?", new String[] { mirror.getAbsolutePath(), Long.toString(id), parent }); }
    }

    static void update(File mirror, long id, String parent, String type, String date, String text) {
        // Only type, date and text change; the key columns stay as they were saved.
        try (SQLiteDatabase db = open(file(mirror))) { ContentValues v = new ContentValues(); v.put("type", type); v.put("date", date); v.put("text", text);
            db.update("queue", v, "origin=? AND id=? AND parent=?", new String[] { mirror.getAbsolutePath(), Long.toString(id), parent }); }
    }

    static void migrate(Context c) {
        // A missing or unreadable databases directory gives a null listing and nothing to migrate.
        File[] dirs = new File(c.getFilesDir(), "databases").listFiles(File::isDirectory); if (dirs == null) return;
        // All imports share one transaction, which is committed only after every directory has
        // been scanned.
        try (SQLiteDatabase out = open(file(c))) { out.beginTransaction(); try {
            for (File dir : dirs) {
                File backup = new File(dir, "local_changes.db3");
                if (backup.isFile()) {
                    String backupKey = backup.getAbsolutePath();
                    boolean done;
                    // A source path goes into migrated only after its rows are copied, so later
                    // calls skip it; CONFLICT_IGNORE leaves rows that are already queued
                    // untouched.
                    try (Cursor check = out.rawQuery("SELECT 1 FROM migrated WHERE origin=?", new String[] { backupKey })) { done = check.moveToFirst(); }
                    if (!done) {
                        // Any failure while reading the backup skips its migrated record, so the
                        // backup is tried again on the next call.
                        try (SQLiteDatabase in = SQLiteDatabase.openDatabase(backup.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                             Cursor r = in.rawQuery("SELECT id,parent,type,author,date,time,text FROM local_logs", null)) {
                            File owner = new File(dir, "sqlite.db3"); // legacy backup entries are attributed to the directory's main mirror
                            // Legacy backup rows carry no cache name, so it is stored empty.
                            while (r.moveToNext()) out.insertWithOnConflict("queue", null, values(owner, new LogItem(
                                    r.getLong(0), r.getString(1), "", r.getString(2), r.getString(3),
                                    r.getString(4), r.getString(5), r.getString(6))), SQLiteDatabase.CONFLICT_IGNORE);
                            ContentValues backupDone = new ContentValues(); backupDone.put("origin", backupKey);
                            out.insertOrThrow("migrated", null, backupDone);
                        } catch (Exception ignore) { }
                    }
                }

                // Every sqlite.db3 found at any depth under the directory is treated as a mirror
                // whose local logs are copied once, keyed by that file's own path.
                List<File> mirrors = new ArrayList<>(); collectMirrors(dir, mirrors);
                for (File mirror : mirrors) {
                    String origin = mirror.getAbsolutePath(); boolean seen;
                    try (Cursor check = out.rawQuery("SELECT 1 FROM migrated WHERE origin=?", new String[] { origin })) { seen = check.moveToFirst(); }
                    if (seen) continue;
                    try (GsakDatabase db = new GsakDatabase(mirror)) {
                        for (LogItem l : db.localLogs()) out.insertWithOnConflict("queue", null, values(mirror, l), SQLiteDatabase.CONFLICT_IGNORE);
                        ContentValues done = new ContentValues(); done.put("origin", origin); out.insertOrThrow("migrated", null, done);
                    } catch (Exception ignore) { } // absent/legacy mirror stays retriable
                }
            }
            out.setTransactionSuccessful();
        } finally { out.endTransaction(); } }
    }

    private static void collectMirrors(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collectMirrors(child, out);
            else if ("sqlite.db3".equals(child.getName())) out.add(child);
        }
    }

    static List<LocalLogEntry> all(Context c) {
        // Migration runs on every listing, so sources added since the last call are queued before
        // the read.
        migrate(c); List<LocalLogEntry> out = new ArrayList<>();
        try (SQLiteDatabase db = open(file(c)); Cursor r = db.rawQuery(
                "SELECT origin,id,parent,cache_name,type,author,date,time,text FROM queue", null)) {
            while (r.moveToNext()) out.add(new LocalLogEntry(new File(r.getString(0)), new LogItem(
                    r.getLong(1), r.getString(2), r.getString(3), r.getString(4),
                    r.getString(5), r.getString(6), r.getString(7), r.getString(8))));
        }
        // Rows sort by date text, then time text, both descending as strings; a null date or time
        // sorts after any value.
        out.sort(Comparator.comparing((LocalLogEntry e) -> e.log().date(),
                Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(e -> e.log().time(),
                Comparator.nullsLast(Comparator.reverseOrder())));
        return out;
    }
}
