/*
 * Finds newer versions of the .map files in the chosen map folder by probing each file's download
 * URL, and keeps what it finds as a pending batch in shared preferences. The private check runs in
 * order: validate the folder, reset stored state when the folder changes, re-offer a still-valid
 * pending batch, skip when this week's file manifest is unchanged, optionally require the catalog,
 * then probe each file and store a new batch. later, accepted and decline edit the same
 * preferences to postpone or suppress the prompt. encode and decode convert a batch to and from
 * the JSON stored under PENDING, and Probe lets callers replace the network HEAD request.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MapUpdateChecker {
	private static final String PREFS = "map_weekly_updates";
	private static final String PENDING = "pending";
	private static final long DAY_MS = 86_400_000;

	private MapUpdateChecker() {
	}

	static Batch check(Context context, long now) {
		// Scheduled check: requires the catalog and honors both the weekly stamp and any
		// postponement.
		return check(context, now, MapUpdateChecker::remote, true, false);
	}

	// Asked for by the user: neither this week's stamp nor a postponement holds the check back, and
	// maps that could not be checked throw instead of reading as up to date.
	static Batch checkNow(Context context, long now) {
		return check(context, now, MapUpdateChecker::remote, true, true);
	}

	/**
	 * Without the catalog requirement the catalog stays null, so every file with a valid source
	 * URL is probed through the given probe.
	 */
	static Batch check(Context context, long now, Probe probe) {
		return check(context, now, probe, false, false);
	}

	private static Batch check(Context context, long now, Probe probe, boolean requireCatalog, boolean asked) {
		Uri rootUri = MapSelection.root(context);
		if (rootUri == null) {
			return null;
		}
		DocumentFile root = DocumentFile.fromTreeUri(context, rootUri);
		if (root == null || !root.canRead()) {
			return null;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String rootId = rootUri.toString();
		// A different root folder clears every stored key, including the pending batch, declines
		// and week stamp, so state from the old folder never applies; commit writes it before the
		// reads below.
		if (!rootId.equals(prefs.getString("root", ""))) {
			prefs.edit().clear().putString("root", rootId).commit();
		}
		List<DocumentFile> files = new ArrayList<>();
		for (DocumentFile file : root.listFiles()) {
			if (file.isFile() && file.getName() != null && file.getName().toLowerCase(Locale.ROOT).endsWith(".map")) {
				files.add(file);
			}
		}
		// Sorting by name keeps the manifest string stable from one listing to the next.
		files.sort(Comparator.comparing(DocumentFile::getName));

		Batch pending = prunePending(context, prefs, root, rootId);
		if (pending != null) {
			// A stored batch is offered again without any network probe, but only once the
			// postponement has passed, or at once when the user asks.
			return asked || now >= prefs.getLong("later_until", 0) ? pending : null;
		}

		// Skip the automatic check when it already ran this week for an unchanged set of map files.
		StringBuilder manifest = new StringBuilder(rootId);
		// The manifest joins each file's URI, length and last-modified time, so adding, removing,
		// replacing or touching a map file changes it and forces a new probe in the same week.
		for (DocumentFile file : files) {
			manifest.append('|').append(file.getUri()).append(':')
					.append(file.length()).append(':').append(file.lastModified());
		}
		String week = isoWeek();
		if (!asked && week.equals(prefs.getString("week", ""))) {
			if (manifest.toString().equals(prefs.getString("manifest", ""))) {
				return null;
			}
		}

		List<MapDownloadActivity.Entry> catalog = requireCatalog ? MapCatalog.refreshForWeekly(context) : null;
		// A missing catalog ends the check; only a user-asked check with map files present reports
		// it, as an error carrying the file count.
		if (requireCatalog && catalog == null) {
			if (asked && !files.isEmpty()) {
				throw AppError.state(R.string.map_update_errors, files.size());
			}
			return null;
		}
		Map<String, MapDownloadActivity.Entry> allowed = new HashMap<>();
		if (catalog != null) {
			for (MapDownloadActivity.Entry entry : catalog) {
				allowed.put(entry.url(), entry);
			}
		}
		Map<String, String> declined = declined(prefs);
		List<Update> updates = new ArrayList<>();
		int failed = 0;
		for (DocumentFile file : files) {
			String url = sourceFor(context, rootId, file);
			// Files with no valid download source, or a source absent from the catalog, are
			// skipped and do not count as failures.
			if (!safeSource(url, file.getName()) || (catalog != null && !allowed.containsKey(url))) {
				continue;
			}
			try {
				Remote remote = probe.read(url, file.getName());
				// Version recorded by a download for this URL, or 0 when none, which makes isNewer
				// fall back to comparing sizes.
				long known = context.getSharedPreferences("map_download_versions", Context.MODE_PRIVATE)
						.getLong(url, 0);
				if (!isNewer(known, file.length(), remote.modified(), remote.size())) {
					continue;
				}
				MapMetadata.Info info = MapMetadata.read(context, file.getUri());
				// When the file's metadata has no country, country and region are derived from the
				// URL instead.
				if (info.country().isBlank()) {
					info = MapMetadata.fromDownload(url);
				}
				Update update = new Update(file.getName(), url, file.getUri().toString(), file.length(),
						remote.modified(), remote.size(), info.country(), info.region());
				// An update whose version matches the one declined for this URL is dropped; any
				// later remote change gives a new version string and is offered again.
				if (!update.version().equals(declined.get(url))) {
					updates.add(update);
				}
			} catch (Exception error) {
				failed++;
			}
		}
		// The week stamp and manifest are stored only when no probe failed, so a partly failed run
		// is retried within the same week.
		if (failed == 0) {
			prefs.edit().putString("week", week).putString("manifest", manifest.toString()).apply();
		}
		if (updates.isEmpty()) {
			if (asked && failed > 0) {
				throw AppError.state(R.string.map_update_errors, failed);
			}
			return null;
		}
		Batch batch = new Batch(rootId, updates);
		// A freshly stored batch clears any postponement, so it is offered at once.
		prefs.edit().putString(PENDING, encode(batch)).putLong("later_until", 0).apply();
		return batch;
	}

	/**
	 * Returns the stored batch as is, without pruning; null while postponed, when nothing is
	 * stored, or when the stored text does not decode.
	 */
	static Batch pendingForPrompt(Context context, long now) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return now >= prefs.getLong("later_until", 0)
				? decode(prefs.getString(PENDING, ""))
				: null;
	}

	/**
	 * Postpones both the prompt and the re-offer of the pending batch by one day.
	 */
	static void later(Context context, long now) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putLong("later_until", now + DAY_MS).apply();
	}

	static void decline(Context context, Batch batch) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Map<String, String> declined = declined(prefs);
		for (Update update : batch.updates()) {
			declined.put(update.url(), update.version());
		}
		// Each update's version is recorded per URL, and the pending batch and its postponement
		// are discarded.
		prefs.edit().putString("declined", new JSONObject(declined).toString()).remove(PENDING).remove("later_until").apply();
	}

	/**
	 * Suppresses prompts for ten minutes while the batch stays stored; the next check prunes
	 * entries whose install has been recorded meanwhile.
	 */
	static void accepted(Context context, long now) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putLong("later_until", now + 10 * 60_000L).apply();
	}

	/**
	 * Produces weekBasedYear-week without zero padding, using the ISO week-based year so the stamp
	 * stays consistent across the turn of the year.
	 */
	static String isoWeek() {
		LocalDate date = LocalDate.now();
		WeekFields fields = WeekFields.ISO;
		return "" + date.get(fields.weekBasedYear()) + "-" + date.get(fields.weekOfWeekBasedYear());
	}

	// Compares modification times when both are known, otherwise falls back to a size change.
	static boolean isNewer(long knownVersion, long localSize, long remoteVersion, long remoteSize) {
		// Example: known 1000 and remote 2000 give true; with either time 0, local size 500 and
		// remote 600 give true, equal sizes give false, and a size of 0 or -1 gives false.
		if (knownVersion > 0 && remoteVersion > 0) {
			return remoteVersion > knownVersion;
		}
		return localSize > 0 && remoteSize > 0 && remoteSize != localSize;
	}

	// Accepts only plain HTTPS map URLs on the mapsforge download server whose file name matches.
	static boolean safeSource(String value, String fileName) {
		if (value == null || fileName == null) {
			return false;
		}
		try {
			// getPort is -1 only when no port is written, so even an explicit default port is
			// rejected.
			URL url = new URL(value);
			if (!"https".equalsIgnoreCase(url.getProtocol())
					|| !"download.mapsforge.org".equalsIgnoreCase(url.getHost())
					|| url.getPort() != -1 || url.getQuery() != null || url.getRef() != null
					|| !url.getPath().startsWith("/maps/v5/")
					|| !url.getPath().toLowerCase(Locale.ROOT).endsWith(".map")) {
				return false;
			}
			String path = url.getPath();
			// The percent-decoded last path segment must equal the file name exactly, e.g. a path
			// ending in /denmark.map matches only "denmark.map".
			return Uri.decode(path.substring(path.lastIndexOf('/') + 1)).equals(fileName);
		} catch (Exception error) {
			return false;
		}
	}

	private static Remote remote(String url, String fileName) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("HEAD");
		connection.setUseCaches(false);
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(10_000);
		connection.setRequestProperty("Cache-Control", "no-cache, no-store");
		connection.setRequestProperty("Pragma", "no-cache");
		connection.setRequestProperty("User-Agent", "CacheDB");
		try {
			int status = connection.getResponseCode();
			// getURL reflects any redirect that was followed, so re-running safeSource rejects a
			// response served from anywhere other than a matching map URL.
			if (status != HttpURLConnection.HTTP_OK
					|| !safeSource(connection.getURL().toString(), fileName)) {
				throw AppError.state(R.string.error_no_current_map_status);
			}
			// A missing Last-Modified header reads as 0 and an unknown length as -1; isNewer
			// treats both as unknown because it requires values above 0.
			return new Remote(connection.getLastModified(), connection.getContentLengthLong());
		} finally {
			connection.disconnect();
		}
	}

	// Finds the download URL of a map file from its metadata or from recorded download results.
	private static String sourceFor(Context context, String rootId, DocumentFile file) {
		// A valid source stored in the file's metadata wins outright; otherwise recorded download
		// results are searched.
		String persisted = MapMetadata.read(context, file.getUri()).source();
		if (safeSource(persisted, file.getName())) {
			return persisted;
		}
		String fromUri = null;
		String byName = null;
		// Keys in map_download_results are the root id, a newline and the URL; values are the
		// saved document URI, or blank or "ERROR" for downloads without a usable result.
		for (Map.Entry<String, ?> entry : context.getSharedPreferences("map_download_results", Context.MODE_PRIVATE).getAll().entrySet()) {
			String prefix = rootId + "\n";
			if (!entry.getKey().startsWith(prefix)) {
				continue;
			}
			String url = entry.getKey().substring(prefix.length());
			if (!safeSource(url, file.getName())) {
				continue;
			}
			String saved = entry.getValue() instanceof String value ? value : "";
			if (saved.isBlank() || "ERROR".equals(saved)) {
				continue;
			}
			// byName becomes "" once two different URLs match the file name, marking the name
			// match as ambiguous.
			if (byName != null && !byName.equals(url)) {
				byName = "";
			} else if (byName == null) {
				byName = url;
			}
			if (saved.equals(file.getUri().toString())) {
				// One document URI tied to two different URLs is ambiguous, so no source is
				// returned.
				if (fromUri != null && !fromUri.equals(url)) {
					return "";
				}
				fromUri = url;
			}
		}
		// An exact URI match is preferred over a match by file name alone; an ambiguous or missing
		// match yields "".
		String url = fromUri != null ? fromUri : byName;
		if (url == null || url.isEmpty()) {
			return "";
		}
		MapMetadata.Info info = MapMetadata.fromDownload(url);
		// Saving the found URL into the metadata lets the first branch succeed on later calls.
		MapMetadata.save(context, file.getUri(), info.country(), info.region(), url);
		return url;
	}

	// Drops pending updates that were installed meanwhile or whose files changed.
	private static Batch prunePending(Context context, SharedPreferences prefs, DocumentFile root, String rootId) {
		Batch batch = decode(prefs.getString(PENDING, ""));
		if (batch == null) {
			return null;
		}
		// A batch stored for another root folder is discarded together with its postponement.
		if (!rootId.equals(batch.root())) {
			prefs.edit().remove(PENDING).remove("later_until").apply();
			return null;
		}
		List<Update> valid = new ArrayList<>();
		for (Update update : batch.updates()) {
			DocumentFile file = root.findFile(update.name());
			if (file == null || !file.isFile() || !safeSource(update.url(), update.name())) {
				continue;
			}
			long installed = context.getSharedPreferences("map_download_versions", Context.MODE_PRIVATE)
					.getLong(update.url(), 0);
			// An update counts as installed when the recorded version is at least the remote time,
			// or when the file now has the remote size and that size differs from the old local
			// size.
			boolean installedRemote = update.remoteModified() > 0 && installed >= update.remoteModified();
			boolean installedSize = update.remoteSize() > 0 && file.length() == update.remoteSize()
					&& file.length() != update.localSize();
			// An update is kept only when it is not installed and the file still has the recorded
			// URI and length.
			if (!installedRemote && !installedSize && file.getUri().toString().equals(update.uri())
					&& file.length() == update.localSize()) {
				valid.add(update);
			}
		}
		if (valid.isEmpty()) {
			prefs.edit().remove(PENDING).remove("later_until").apply();
			return null;
		}
		Batch result = new Batch(rootId, valid);
		// Preferences are rewritten only when some entries were dropped.
		if (valid.size() != batch.updates().size()) {
			prefs.edit().putString(PENDING, encode(result)).apply();
		}
		return result;
	}

	static String encode(Batch batch) {
		try {
			JSONObject values = new JSONObject()
					.put("root", batch.root());
			JSONArray updates = new JSONArray();
			for (Update update : batch.updates()) {
				updates.put(new JSONObject()
						.put("name", update.name())
						.put("url", update.url())
						.put("uri", update.uri())
						.put("localSize", update.localSize())
						.put("remoteModified", update.remoteModified())
						.put("remoteSize", update.remoteSize())
						.put("country", update.country())
						.put("region", update.region()));
			}
			return values.put("updates", updates).toString();
		} catch (Exception error) {
			// An encoding failure stores "", which decode reads as no pending batch.
			return "";
		}
	}

	static Batch decode(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			JSONObject object = new JSONObject(value);
			JSONArray entries = object.getJSONArray("updates");
			List<Update> updates = new ArrayList<>();
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				updates.add(new Update(entry.getString("name"), entry.getString("url"),
						entry.getString("uri"), entry.getLong("localSize"),
						entry.getLong("remoteModified"), entry.getLong("remoteSize"),
						entry.optString("country"), entry.optString("region")));
			}
			// An empty update list decodes as null, the same as no batch; country and region
			// default to "" when absent.
			return updates.isEmpty() ? null : new Batch(object.getString("root"), updates);
		} catch (Exception error) {
			return null;
		}
	}

	private static Map<String, String> declined(SharedPreferences prefs) {
		Map<String, String> values = new HashMap<>();
		try {
			// Unreadable declined JSON leaves whatever was read so far, starting from an empty
			// map.
			JSONObject object = new JSONObject(prefs.getString("declined", "{}"));
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				values.put(key, object.getString(key));
			}
		} catch (Exception ignored) {
		}
		return values;
	}

	private static String display(String value) {
		// Capitalizes the first character and turns hyphens into spaces, e.g. "south-holland"
		// becomes "South holland".
		return value.isEmpty() ? value : value.substring(0, 1).toUpperCase(Locale.ROOT)
				+ value.substring(1).replace('-', ' ');
	}

	interface Probe {
		Remote read(String url, String fileName) throws Exception;
	}

	record Remote(long modified, long size) {
	}

	record Update(String name, String url, String uri, long localSize,
			long remoteModified, long remoteSize, String country, String region) {
		String version() {
			// Combines remote time and size, e.g. time 1700 and size 500 give "1700:500".
			return remoteModified + ":" + remoteSize;
		}

		String displayName(Context context) {
			// Prefers region with its country, then country alone, then the file name without a
			// case-insensitive .map suffix.
			if (!region.isBlank()) {
				return context.getString(R.string.map_region_country,
						display(region), CountryMapNames.displayName(context, country));
			}
			if (!country.isBlank()) {
				return CountryMapNames.displayName(context, country);
			}
			return CountryMapNames.displayName(context, name.replaceFirst("(?i)\\.map$", ""));
		}
	}

	record Batch(String root, List<Update> updates) {
	}
}
