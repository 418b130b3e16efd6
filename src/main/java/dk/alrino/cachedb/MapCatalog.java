/*
 * Keeps a crawled listing of downloadable map files as a JSON snapshot in private preferences and
 * serves it from an in-memory decoded copy. ensurePresentAsync and refreshAsync work on daemon
 * threads, while refreshForWeekly blocks. Every crawl goes through refreshSnapshot under one lock
 * and is throttled to one attempt per ten minutes. readSnapshot turns the stored string into
 * entries and reuses the cached decode while the string is unchanged. cachedSizeSuffix looks up a
 * country or region file in that listing and formats its size as text.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MapCatalog {
    /**
     * Lists one directory URL; crawl calls it for each directory it visits and queues the
     * directory entries it returns.
     */
    interface DirectoryReader { List<MapDownloadActivity.Entry> read(String url) throws Exception; }
    private static final String PREFS = "mapsforge_full_catalog", SNAPSHOT = "snapshot";
    /**
     * Set while a background refresh thread runs, so refreshAsync starts at most one at a time.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * Accepts a number with optional decimals and an optional single unit letter, such as 12M or
     * 1.5G; anything else fails the match.
     */
    private static final Pattern SIZE = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)([KMGTP]?)$", Pattern.CASE_INSENSITIVE);
    private static final Object REFRESH_LOCK = new Object(), DECODE_LOCK = new Object();
    /**
     * Last decoded snapshot, paired with the exact JSON string it came from; readers compare
     * strings to tell whether the entries are still current.
     */
    private static volatile Decoded decoded;
    private MapCatalog() {}
    static boolean hasSnapshot(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(SNAPSHOT); }
    static void ensurePresentAsync(Context c) {
        Context app = c.getApplicationContext();
        // With a snapshot stored, this only decodes it in the background so the first lookup finds
        // it cached; no crawl happens here.
        if (hasSnapshot(app)) { Thread warm = new Thread(() -> readSnapshot(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SNAPSHOT, null)), "mapsforge-catalog-warm"); warm.setDaemon(true); warm.start(); }
        else refreshAsync(app);
    }
    static void refreshAsync(Context c) {
        Context app = c.getApplicationContext();
        // Returns early if a snapshot exists or another refresh holds the flag; the finally below
        // clears the flag even when the crawl throws.
        if (hasSnapshot(app) || !RUNNING.compareAndSet(false, true)) return;
        Thread thread = new Thread(() -> { try { refreshSnapshot(app, false); } finally { RUNNING.set(false); } }, "mapsforge-full-catalog"); thread.setDaemon(true); thread.start();
    }
    static List<MapDownloadActivity.Entry> refreshForWeekly(Context c) { return refreshSnapshot(c.getApplicationContext(), true); }
    private static List<MapDownloadActivity.Entry> refreshSnapshot(Context app, boolean weekly) {
        synchronized (REFRESH_LOCK) {
            // A weekly refresh reuses a snapshot written less than ten minutes ago; an updated
            // value of 0 means no snapshot was ever written.
            SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE); long now = System.currentTimeMillis(), last = p.getLong("updated", 0); if (weekly && last > 0 && now - last < 10 * 60 * 1000L) return readSnapshot(p.getString(SNAPSHOT, null));
            // Non-weekly callers need only some snapshot, so any stored one is returned without
            // crawling.
            if (!weekly && p.contains(SNAPSHOT)) return readSnapshot(p.getString(SNAPSHOT, null));
            // The attempt is recorded before crawling, so a failed crawl also blocks retries for
            // ten minutes, and null is returned in the meantime.
            if (now - p.getLong("last_attempt", 0) < 10 * 60 * 1000L) return null; p.edit().putLong("last_attempt", now).apply();
            // commit writes synchronously, so the list is returned only once the snapshot is
            // stored; a failed commit, crawl or JSON step yields null. The new string and entries
            // replace the decoded cache, so the next readSnapshot skips parsing.
            try { List<MapDownloadActivity.Entry> all = crawl(MapDownloadActivity::readIndex); JSONArray j = new JSONArray(); for (MapDownloadActivity.Entry e : all) { JSONObject o = new JSONObject(); o.put("name", e.name()); o.put("url", e.url()); o.put("modified", e.modified()); o.put("size", e.size()); j.put(o); } String s = j.toString(); if (!p.edit().putString(SNAPSHOT, s).putLong("updated", System.currentTimeMillis()).commit()) return null; synchronized (DECODE_LOCK) { decoded = new Decoded(s, List.copyOf(all)); } return all; } catch (Exception e) { return null; }
        }
    }
    private static List<MapDownloadActivity.Entry> readSnapshot(String s) {
        // Lock-free fast path on the volatile cache; the check repeats inside DECODE_LOCK so two
        // threads don't both parse the same string.
        if (s == null) return null; Decoded d = decoded; if (d != null && s.equals(d.snapshot())) return d.entries();
        synchronized (DECODE_LOCK) { d = decoded; if (d != null && s.equals(d.snapshot())) return d.entries();
            try { JSONArray j = new JSONArray(s); List<MapDownloadActivity.Entry> l = new ArrayList<>(j.length());
                // Stored entries are always rebuilt as files with directory false; a missing
                // modified or size value comes back as an empty string.
                for (int i = 0; i < j.length(); i++) { JSONObject o = j.getJSONObject(i); l.add(new MapDownloadActivity.Entry(o.getString("name"), o.getString("url"), false, o.optString("modified"), o.optString("size"))); }
                // An empty or malformed snapshot gives null and leaves the cache as it was.
                if (l.isEmpty()) return null; decoded = new Decoded(s, List.copyOf(l)); return decoded.entries(); } catch (Exception e) { return null; } }
    }
    /** Breadth-first enumeration of all directories below the root; fails on an empty result. */
    static List<MapDownloadActivity.Entry> crawl(DirectoryReader reader) throws Exception {
        // seen stops a listing that links back to an already visited URL from being crawled again.
        ArrayDeque<String> pending = new ArrayDeque<>(); Set<String> seen = new HashSet<>(); List<MapDownloadActivity.Entry> files = new ArrayList<>();
        // More than 2000 distinct directories aborts the crawl, as do more than 20000 files below.
        pending.add(MapDownloadActivity.ROOT); while (!pending.isEmpty()) { String dir = pending.removeFirst(); if (!seen.add(dir)) continue; if (seen.size() > 2000) throw new IllegalStateException(); for (MapDownloadActivity.Entry e : reader.read(dir)) {
                // Only directories under ROOT are queued, so links leading outside it are not
                // followed; files are kept whatever their URL.
                if (e.directory()) { if (e.url().startsWith(MapDownloadActivity.ROOT)) pending.addLast(e.url()); } else { files.add(e); if (files.size() > 20_000) throw new IllegalStateException(); } } }
        if (files.isEmpty()) throw new IllegalStateException(); return List.copyOf(files);
    }

    static String cachedSizeSuffix(Context c, String country, String region) {
        // A blank country or a missing or unreadable snapshot gives an empty suffix.
        if (country == null || country.isBlank()) return ""; List<MapDownloadActivity.Entry> all = readSnapshot(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SNAPSHOT, null));
        return all == null ? "" : sizeSuffix(c, matchingSize(all, country, region));
    }
    /**
     * Finds the size of the single catalog file for a country, falling back to a region file
     * inside the country's folder. The URL after ROOT is split on slashes. Exactly two parts, such
     * as europe/denmark.map, is a country file matched by name against the aliases. Only when none
     * match and a region is given are deeper files checked: their parent folder must match, as
     * germany does in europe/germany/bayern.map. The normalised names must then be equal or
     * contain one another. Zero or several matches give an empty string.
     */
    static String matchingSize(List<MapDownloadActivity.Entry> entries, String country, String region) {
        Set<String> countryAliases = CountryMapNames.aliases(country); List<MapDownloadActivity.Entry> matches = new ArrayList<>(); for (MapDownloadActivity.Entry e : entries) {
            if (!e.url().startsWith(MapDownloadActivity.ROOT)) continue; String[] parts = e.url().substring(MapDownloadActivity.ROOT.length()).split("/");
            if (parts.length == 2 && CountryMapNames.matchesAliases(countryAliases, e.name())) matches.add(e);
        } if (matches.size() == 1) return matches.get(0).size(); if (matches.isEmpty() && region != null && !region.isBlank()) { String wanted = MapMetadata.norm(region); matches.clear(); for (MapDownloadActivity.Entry e : entries) {
                if (!e.url().startsWith(MapDownloadActivity.ROOT)) continue; String[] parts = e.url().substring(MapDownloadActivity.ROOT.length()).split("/");
                if (parts.length < 3 || !CountryMapNames.matchesAliases(countryAliases, parts[parts.length - 2])) continue; String name = MapMetadata.norm(e.name());
                // Containment in either direction means a short name can match several files, and
                // then no size is returned.
                if ((name.equals(wanted) || name.contains(wanted) || wanted.contains(name))) matches.add(e); } return matches.size() == 1 ? matches.get(0).size() : ""; }
        return "";
    }
    static String sizeSuffix(Context c, String raw) {
        // Example: 1.5g gives n = 1.5 and u = G, since the unit is upper-cased.
        if (raw == null) return ""; Matcher m = SIZE.matcher(raw.trim()); if (!m.matches()) return ""; String n = m.group(1), u = m.group(2).toUpperCase(Locale.ROOT);
        // A P unit or a bare number passes the pattern but has no string here, so it gives an
        // empty suffix.
        return switch (u) { case "K" -> c.getString(R.string.download_catalog_kb, n); case "M" -> c.getString(R.string.download_catalog_mb, n); case "G" -> c.getString(R.string.download_catalog_gb, n); case "T" -> c.getString(R.string.download_catalog_tb, n); default -> ""; };
    }
    private record Decoded(String snapshot, List<MapDownloadActivity.Entry> entries) {}
}
