/*
 * Resolves a selected database document to a local file when it can and keeps a versioned SQLite
 * search index for it; when no local file exists, every step goes to DatabaseMirror instead. State
 * for each file lives in private preferences under a hashed path key: size, modification time,
 * device, inode, index path and the reason for the last cache miss. cached() returns the recorded
 * index only while the stamp matches and the index has the current version. prepare() tries
 * cached() first, then checks the source, builds into a fresh generation directory and records the
 * new state. cleanUnusedSearchIndexes() removes generations that no recorded path refers to.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.system.Os;
import android.system.StructStat;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resolves a selected database to a local file and keeps a validated SQLite search index for it.
 */
final class DirectDatabase {

    /**
     * A "file" URI is used by its path directly, other URIs go through StorageAccess; null means
     * there is no local file, and callers then fall back to DatabaseMirror.
     */
    private static File source(Context context, DocumentFile selected) {
        File file = "file".equals(selected.getUri().getScheme())
                ? new File(selected.getUri().getPath())
                : StorageAccess.primaryFile(context, selected);
        if (file == null) return null;
        if (!file.isFile() || !file.canRead()) throw AppError.state(R.string.error_gsak_file_is_not_readable);
        return file;
    }

    /**
     * Hex of the absolute path's String hash, used both as the prefix of every preference entry
     * ("<key>.size", "<key>.index", ...) and as the directory name under search_indexes.
     */
    private static String key(File file) {
        return Integer.toHexString(file.getAbsolutePath().hashCode());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("direct_databases", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stamp typed as Object; record equality compares all four fields.
     */
    static Object fileStamp(File file) { return stamp(file); }

    /**
     * Reads the recorded index path without checking the stamp, the version or whether the file
     * still exists.
     */
    static File searchIndexFor(Context context, File source) {
        if (context == null) return null;
        String path = prefs(context).getString(key(source) + ".index", null);
        return path == null ? null : new File(path);
    }

    /**
     * When Os.stat fails, device and inode fall back to -1, so the device and inode comparisons
     * still run against the stored values.
     */
    private static Stamp stamp(File file) {
        try {
            StructStat status = Os.stat(file.getAbsolutePath());
            return new Stamp(file.length(), file.lastModified(), status.st_dev, status.st_ino);
        } catch (Exception ignored) {
            return new Stamp(file.length(), file.lastModified(), -1, -1);
        }
    }

    /**
     * The defaults for missing entries (-1 for size and time, -2 for device and inode) cannot
     * equal a real length or the -1 stat fallback, so an unrecorded key never matches.
     */
    private static boolean matches(SharedPreferences prefs, String key, Stamp stamp) {
        return prefs.getLong(key + ".size", -1) == stamp.size()
                && prefs.getLong(key + ".modified", -1) == stamp.modified()
                && prefs.getLong(key + ".device", -2) == stamp.device()
                && prefs.getLong(key + ".inode", -2) == stamp.inode();
    }

    /**
     * Checks run in a fixed order (no record, then identity, size and time), and the first
     * difference names the reason stored under ".miss".
     */
    private static String mismatch(SharedPreferences prefs, String key, Stamp current) {
        if (!prefs.contains(key + ".size")) return "nyt indeks";
        if (prefs.getLong(key + ".device", -2) != current.device()
                || prefs.getLong(key + ".inode", -2) != current.inode()) return "filens identitet ændret";
        if (prefs.getLong(key + ".size", -1) != current.size()) return "filstørrelse ændret";
        if (prefs.getLong(key + ".modified", -1) != current.modified()) return "filens ændringstid ændret";
        return "ukendt filændring";
    }

    /**
     * commit() writes synchronously, and a failed write throws, so prepare() never returns an
     * index whose state was not stored.
     */
    private static void remember(SharedPreferences prefs, String key, Stamp stamp, File index) {
        boolean ok = prefs.edit()
                .putLong(key + ".size", stamp.size())
                .putLong(key + ".modified", stamp.modified())
                .putLong(key + ".device", stamp.device())
                .putLong(key + ".inode", stamp.inode())
                .putString(key + ".index", index.getAbsolutePath()).commit();
        if (!ok) throw AppError.state(R.string.error_cannot_record_gsak_file_state);
    }

    /** Return an already validated SQLite search index when the source file has not changed. */
    static DatabaseMirror.Result cached(Context context, DocumentFile selected) {
        // Any failure to resolve the file counts as a cache miss instead of being thrown.
        File file; try { file = source(context, selected); } catch (Exception ignored) { return null; }
        if (file == null) return DatabaseMirror.cached(context, selected);
        String key = key(file); SharedPreferences prefs = prefs(context);
        String indexPath = prefs.getString(key + ".index", null);
        // Each miss stores its reason under ".miss"; prepare() reads it right after to record why
        // the rebuild happened.
        if (indexPath == null) { prefs.edit().putString(key + ".miss", "nyt indeks").apply(); return null; }
        Stamp current = stamp(file);
        if (!matches(prefs, key, current)) {
            prefs.edit().putString(key + ".miss", mismatch(prefs, key, current)).apply();
            return null;
        }
        File index = new File(indexPath);
        // A missing index or one of another format version is rejected, so callers rebuild rather
        // than query an incompatible file.
        if (!index.isFile() || DatabaseMirror.indexVersion(index) != MapDataIndex.VERSION) {
            prefs.edit().putString(key + ".miss", "indeks mangler eller er ugyldigt").apply();
            return null;
        }
        // A hit passes false, where prepare() passes whether an index path had been recorded
        // before.
        return new DatabaseMirror.Result(file, index, false);
    }

    /** Resolve the selected file and build or reuse a SQLite search index for it. */
    static DatabaseMirror.Result prepare(
            Context context, DocumentFile selected) throws Exception {
        // No-op rebuild callback and a signal that nothing else holds, so this call cannot be
        // cancelled.
        return prepare(context, selected, () -> {}, new CancellationSignal());
    }

    static DatabaseMirror.Result prepare(Context context,
                                         DocumentFile selected,
                                         Runnable rebuilding,
                                         CancellationSignal cancellation) throws Exception {
        cancellation.throwIfCanceled();
        File file = source(context, selected);
        if (file == null) return DatabaseMirror.prepare(context, selected, rebuilding, cancellation);
        String key = key(file); SharedPreferences prefs = prefs(context);
        // True when some index was recorded earlier, even if it is stale now; it is passed into
        // the returned Result.
        boolean known = prefs.contains(key + ".index");
        DatabaseMirror.Result valid = cached(context, selected);
        if (valid != null) return valid;
        String reason = prefs.getString(key + ".miss", "ukendt årsag");
        long started = SystemClock.elapsedRealtime();
        // The stamp is taken before checking and building and compared afterwards, so a change to
        // the source during the build is detected.
        Stamp before = stamp(file); validate(file);
        // Each build gets a new nanoTime-named directory, so an older index that may still be open
        // is never overwritten.
        File dir = new File(context.getFilesDir(), "search_indexes/" + key + "/" + System.nanoTime());
        if (!dir.mkdirs()) throw AppError.state(R.string.error_cannot_create_search_index_directory);
        File partial = new File(dir, "search.new");
        try {
            // The callback runs only when a rebuild really happens, after all cache checks have
            // failed.
            rebuilding.run();
            DatabaseMirror.rebuildIndex(file, partial, cancellation);
            cancellation.throwIfCanceled();
        } catch (RuntimeException exception) {
            // Cancellation surfaces as OperationCanceledException, which is unchecked, so a
            // cancelled build also removes its partial file and directory.
            partial.delete(); dir.delete(); throw exception;
        }
        Stamp after = stamp(file);
        if (!before.equals(after)) { partial.delete(); throw AppError.state(R.string.error_gsak_file_changed_while_the_search_index_was_being_built); }
        // The index is written as search.new and renamed to search.db3 only after the checks, so
        // search.db3 is either absent or complete.
        File index = new File(dir, "search.db3"); Files.move(partial.toPath(), index.toPath(), StandardCopyOption.ATOMIC_MOVE);
        if (DatabaseMirror.indexVersion(index) != MapDataIndex.VERSION) throw AppError.state(R.string.error_search_index_is_incomplete);
        // Records the post-build stamp, which equals the pre-build one at this point, so the next
        // cached() call hits.
        remember(prefs, key, after, index);
        // Global statistics for lastRebuildSummary(); the duration is in milliseconds from the
        // monotonic clock.
        prefs.edit().putString("last_rebuild_reason", reason)
                .putLong("last_rebuild_time", System.currentTimeMillis())
                .putLong("last_rebuild_duration", SystemClock.elapsedRealtime() - started).apply();
        return new DatabaseMirror.Result(file, index, known);
    }

    /** Human-readable summary of the last index rebuild. */
    static String lastRebuildSummary(Context context) {
        SharedPreferences prefs = prefs(context); long time = prefs.getLong("last_rebuild_time", 0);
        // A stored time of 0 means no rebuild was recorded, and the result is an empty string.
        if (time == 0) return "";
        java.util.Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // Formatted with the resource pattern in the first configured locale; the duration is
        // added only when one was stored.
        String date = new SimpleDateFormat(context.getString(R.string.database_rebuild_date_pattern), locale).format(new Date(time));
        if (prefs.contains("last_rebuild_duration")) {
            return context.getString(R.string.database_rebuild_date_duration, date, prefs.getLong("last_rebuild_duration", 0));
        }
        return date;
    }

    /** Records the source file's current state for its existing search index after a local write. */
    static void noteLocalWrite(Context context, File source) {
        // Without this, the app's own write would change size and time, and the next cached()
        // would force a rebuild; nothing happens when no index was recorded.
        SharedPreferences prefs = prefs(context);
        String key = key(source); String index = prefs.getString(key + ".index", null);
        if (index != null) remember(prefs, key, stamp(source), new File(index));
    }

    /** Deletes search index generations that no saved index path refers to. */
    static void cleanUnusedSearchIndexes(Context context) {
        File root = new File(context.getFilesDir(), "search_indexes");
        File[] keys = root.listFiles(file -> file.isDirectory());
        if (keys == null) return;
        Set<String> active = new HashSet<>();
        // Canonical paths of every recorded ".index" value make up the set of generations to keep.
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (entry.getKey().endsWith(".index") && entry.getValue() instanceof String) {
                try {
                    active.add(new File((String) entry.getValue()).getCanonicalPath());
                } catch (Exception ignored) {}
            }
        }
        for (File keyDirectory : keys) {
            // Symbolic links are skipped at both levels so deletion stays inside search_indexes.
            if (Files.isSymbolicLink(keyDirectory.toPath())) continue;
            File[] generations = keyDirectory.listFiles(file -> file.isDirectory());
            if (generations == null) continue;
            for (File generation : generations) {
                try {
                    if (Files.isSymbolicLink(generation.toPath())) continue;
                    // A generation is kept when its canonical parent is not the key directory or
                    // when its search.db3 is still recorded.
                    if (!generation.getCanonicalFile().getParentFile()
                            .equals(keyDirectory.getCanonicalFile())
                            || active.contains(
                            new File(generation, "search.db3").getCanonicalPath())) continue;
                    File[] children = generation.listFiles();
                    if (children == null) continue;
                    boolean disposable = true;
                    // A generation counts as disposable only if it holds nothing but regular files
                    // named as the index, the partial build or SQLite side files.
                    for (File child : children) {
                        String name = child.getName();
                        if (child.isDirectory() || Files.isSymbolicLink(child.toPath()) || (
                                !name.equals("search.db3") && !name.equals("search.new")
                                        && !name.equals("search.db3-wal")
                                        && !name.equals("search.db3-shm")
                                        && !name.equals("search.db3-journal"))) {
                            disposable = false; break;
                        }
                    }
                    if (disposable) {
                        boolean deleted = true;
                        // The directory itself is removed only after every child was deleted.
                        for (File child : children) if (!child.delete()) deleted = false;
                        if (deleted) generation.delete();
                    }
                } catch (Exception ignored) { /* leave ambiguous paths untouched */ }
            }
            File[] remaining = keyDirectory.listFiles();
            // An empty key directory left behind is removed as well.
            if (remaining != null && remaining.length == 0) keyDirectory.delete();
        }
    }

    /**
     * Opens the source read-only and requires the four tables, then reads one row of each without
     * indexes so read errors in a table surface before any build starts.
     */
    private static void validate(File file) {
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
                file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
            for (String table : new String[] {
                    "Caches", "CacheMemo", "Waypoints", "Logs"
            }) {
                try (Cursor cursor = database.rawQuery(
                        "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
                        new String[] { table })) {
                    if (!cursor.moveToFirst()) {
                        throw AppError.state(R.string.error_missing_gsak_table, table);
                    }
                }
                try (Cursor cursor = database.rawQuery(
                        "SELECT * FROM " + table + " NOT INDEXED LIMIT 1", null)) {
                    cursor.moveToFirst();
                } }
        }
    }

    private DirectDatabase() {}

    /**
     * Equality of all four fields decides whether the source changed during a build.
     */
    private record Stamp(long size, long modified, long device, long inode) { }
}
