/*
 * Maintains a secondary SQLite index built from a source database: it copies the source's
 * Waypoints rows into map_waypoints and stores a signature of the source file in map_source, and
 * isCurrent compares that signature with the file's present stamp. build fills a fresh index in
 * one pass, while syncParent refreshes only one parent's waypoints and its cache_search row inside
 * one transaction, then rewrites the signature. A process-wide counter per source path is bumped
 * on every syncParent call, even when no index file exists, so readers can notice changes through
 * revision.
 */
package dk.alrino.cachedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.CancellationSignal;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class MapDataIndex {
  static final int VERSION = 3;
  /**
   * Keyed by absolute path; a counter is created lazily at 0, so revision returns 0 for a source
   * that was never changed.
   */
  private static final ConcurrentHashMap<String, AtomicLong> revisions = new ConcurrentHashMap<>();

  static long revision(File source) {
    return revisions.computeIfAbsent(source.getAbsolutePath(), path -> new AtomicLong()).get();
  }

  static void changed(File source) {
    revisions.computeIfAbsent(source.getAbsolutePath(), path -> new AtomicLong()).incrementAndGet();
  }

  static String stamp(File source) {
    return DirectDatabase.fileStamp(source).toString();
  }

  static void build(SQLiteDatabase input, SQLiteDatabase index, File source) {
    build(input, index, source, new CancellationSignal());
  }

  static void build(
      SQLiteDatabase input,
      SQLiteDatabase index,
      File source,
      CancellationSignal cancellation) {
    // Plain CREATE statements make build fail on an index that already has these tables, so it
    // expects an empty database.
    index.execSQL("CREATE TABLE map_waypoints(cCode TEXT,cName TEXT,cType TEXT,"
        + "cLat REAL,cLon REAL,cParent TEXT)");
    copyWaypoints(input, index, null, cancellation);
    // The parent index is created after the bulk copy, so the inserts do not update it row by row.
    index.execSQL("CREATE INDEX map_waypoints_parent ON map_waypoints(cParent)");
    index.execSQL("CREATE TABLE map_source(signature TEXT)");
    // The signature is written only after the copy finishes, so a cancelled copy leaves no
    // map_source row.
    markCurrent(index, source);
  }

  static void copyWaypoints(SQLiteDatabase input, SQLiteDatabase index, String parent) {
    copyWaypoints(input, index, parent, new CancellationSignal());
  }

  private static void copyWaypoints(
      SQLiteDatabase input,
      SQLiteDatabase index,
      String parent,
      CancellationSignal cancellation) {
    cancellation.throwIfCanceled();
    boolean hasTable;
    try (Cursor table = input.rawQuery(
        "SELECT 1 FROM sqlite_master WHERE type='table' AND name='Waypoints'", null)) {
      hasTable = table.moveToFirst();
    }
    // A parent's old rows are removed before the early returns, so a source without the table or
    // without rows still clears them; a null parent deletes nothing and copies every row.
    if (parent != null) index.delete("map_waypoints", "cParent=?", new String[] {parent});
    if (!hasTable) return;
    try (Cursor probe = input.rawQuery("SELECT 1 FROM Waypoints LIMIT 1", null)) {
      if (!probe.moveToFirst()) return;
    }
    String selection = parent == null ? "" : " WHERE cParent=?";
    String[] arguments = parent == null ? null : new String[] {parent};
    String sql = "SELECT cCode,cName,cType,cLat,cLon,cParent FROM Waypoints" + selection;
    try (Cursor rows = input.rawQuery(sql, arguments);
        SQLiteStatement statement = index.compileStatement("INSERT INTO map_waypoints VALUES(?,?,?,?,?,?)")) {
      while (rows.moveToNext()) {
        cancellation.throwIfCanceled();
        statement.clearBindings();
        // Columns 3 and 4 (latitude, longitude) bind as doubles and the rest as strings; SQL NULLs
        // stay NULL instead of becoming empty text.
        for (int i = 0; i < 6; i++) {
          if (rows.isNull(i)) statement.bindNull(i + 1);
          else if (i == 3 || i == 4) statement.bindDouble(i + 1, rows.getDouble(i));
          else statement.bindString(i + 1, rows.getString(i));
        }
        statement.executeInsert();
      }
    }
  }

  static void markCurrent(SQLiteDatabase index, File source) {
    // Deleting before inserting keeps map_source at one row, which isCurrent reads with
    // moveToFirst.
    index.delete("map_source", null, null);
    ContentValues stamp = new ContentValues();
    stamp.put("signature", stamp(source));
    index.insertOrThrow("map_source", null, stamp);
  }

  static boolean isCurrent(SQLiteDatabase index, File source) {
    try (Cursor stamp = index.rawQuery("SELECT signature FROM map_source", null)) {
      // An empty map_source gives false, so the index counts as outdated.
      return stamp.moveToFirst() && stamp(source).equals(stamp.getString(0));
    }
  }

  /** Update the single affected parent entry, then atomically publish one index version. */
  static void syncParent(File source, File indexFile, String parent) {
    // Bumped first, before the early returns, so the revision changes even when there is no index
    // to update.
    changed(source);
    if (indexFile == null || !indexFile.isFile()) return;
    try (SQLiteDatabase input = SQLiteDatabase.openDatabase(source.getAbsolutePath(), null,
            SQLiteDatabase.OPEN_READONLY);
        SQLiteDatabase index = SQLiteDatabase.openDatabase(indexFile.getAbsolutePath(), null,
            SQLiteDatabase.OPEN_READWRITE)) {
      // An index at another version (including 0 after an earlier failure) is left untouched.
      if (index.getVersion() != VERSION) return;
      // Waypoints, the search row and the signature commit together; any exception rolls all three
      // back.
      index.beginTransaction();
      try {
        copyWaypoints(input, index, parent);
        // If the parent no longer exists in Caches, its search row stays deleted.
        index.delete("cache_search", "Code=?", new String[] {parent});
        try (Cursor cache = input.rawQuery("SELECT Code,Name,CacheType,Latitude,Longitude "
            + "FROM Caches WHERE Code=?", new String[] {parent})) {
          if (cache.moveToFirst()) {
            ContentValues row = new ContentValues();
            String name = cache.isNull(1) ? "" : cache.getString(1);
            double latitude = cache.getDouble(3), longitude = cache.getDouble(4);
            double radLatitude = Math.toRadians(latitude), radLongitude = Math.toRadians(longitude);
            row.put("Code", cache.getString(0));
            row.put("Name", name);
            row.put("CodeSearch", DatabaseMirror.normalize(cache.getString(0)));
            row.put("NameSearch", DatabaseMirror.normalize(name));
            row.put("CacheType", cache.isNull(2) ? "" : cache.getString(2));
            row.put("Latitude", latitude); row.put("Longitude", longitude);
            // Unit-sphere vector of the position; for example latitude 0 and longitude 90 give X
            // 0, Y 1, Z 0.
            row.put("X", Math.cos(radLatitude) * Math.cos(radLongitude));
            row.put("Y", Math.cos(radLatitude) * Math.sin(radLongitude));
            row.put("Z", Math.sin(radLatitude));
            index.insertOrThrow("cache_search", null, row);
          }
        }
        markCurrent(index, source);
        index.setTransactionSuccessful();
      } finally {
        index.endTransaction();
      }
    } catch (RuntimeException failure) {
      // Mark the index as outdated so it is no longer trusted, then report the failure.
      try (SQLiteDatabase disabled = SQLiteDatabase.openDatabase(indexFile.getAbsolutePath(), null,
          SQLiteDatabase.OPEN_READWRITE)) {
        // Version 0 makes every later syncParent return at the version check; a failure here is
        // swallowed so the original exception is rethrown.
        disabled.setVersion(0);
      } catch (RuntimeException ignoredAgain) { }
      throw failure;
    }
  }

  private MapDataIndex() { }
}
