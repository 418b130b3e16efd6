/*
 * Finds a map file covering a cache's country and region in a remote map index, has
 * MapDownloadService fetch it into a user-chosen document tree, then polls for the result and
 * activates the map only if it covers the cache position. Control runs from onCreate to findMap,
 * which may detour through the folder picker. The lookup then runs on the worker thread, and
 * showMatches, download and a 500 ms updateDownload loop run on the main thread, ending in
 * complete or fail. pendingUrl and pendingRoot identify the running download, survive recreation,
 * and go back to the caller when the screen closes early. When no map can be chosen automatically,
 * the code hands over to the MapDownloadActivity index browser. The static helpers let other
 * screens run the same country-first lookup without this activity.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads the country's Mapsforge map or returns users to the listing source. */
public final class AutoMapDownloadActivity extends AppCompatActivity {
  /**
   * Cannot clash with RESULT_OK or RESULT_CANCELED. The caller
   * keeps tracking the download from the two extras below.
   */
  static final int RESULT_DOWNLOAD_CONTINUES = RESULT_FIRST_USER;
  /**
   * Tree URI string of the download folder; finish() puts it on the result only when a download
   * was enqueued but not completed.
   */
  static final String EXTRA_PENDING_ROOT = "pendingRoot";
  /**
   * Index URL of that download, used together with the root as the key for MapDownloadService's
   * result.
   */
  static final String EXTRA_PENDING_URL = "pendingUrl";
  /**
   * All UI updates and the polling loop run here; onDestroy clears every pending message.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so index lookups and coverage checks run one at a time and off the main
   * thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * A single Runnable instance, so removeCallbacks(poll) can cancel any scheduled poll and no
   * second polling chain starts.
   */
  private final Runnable poll = this::updateDownload;
  private TextView status;
  private ProgressBar progress;
  private MaterialButton retry;
  private String country;
  private String region;
  private String displayCountry;
  private double latitude;
  private double longitude;
  /**
   * Non-null only while an enqueued download is being tracked; retry clears it so findMap starts
   * over.
   */
  private String pendingUrl;
  private String pendingRoot;
  /**
   * Empty when the chosen file is the whole country, otherwise the requested region; null until a
   * file is chosen, and readers then fall back to region.
   */
  private String selectedRegion;
  /**
   * Elapsed-realtime stamp of the enqueue, the start of the 5000 ms grace before an inactive
   * service counts as interrupted.
   */
  private long started;
  /**
   * Gates both polling and download(), so neither acts while the activity is paused.
   */
  private boolean resumed;
  /**
   * Set while a coverage check runs on the worker, so repeated polls do not start a second check.
   */
  private boolean checking;
  /**
   * Stops polling after a failure until the retry button clears it.
   */
  private boolean failed;
  /**
   * Saved across recreation, so a recreated screen waits for the picker result instead of
   * launching the picker again.
   */
  private boolean choosingFolder;
  /**
   * Tells finish() not to replace the RESULT_OK set by complete().
   */
  private boolean completed;
  /**
   * A null URI means the picker was cancelled, which is reported as a failure. Otherwise the grant
   * is made persistable so the folder stays usable after a restart.
   */
  private final ActivityResultLauncher<Uri> folderPicker = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> { choosingFolder = false; if (uri == null) { fail(getString(R.string.no_download_folder)); return; }
    // The tree is stored in preferences before findMap runs again, so the second pass finds a
    // writable root. A failure to take the grant or to store it is reported as an unwritable
    // folder.
    try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); getSharedPreferences(MapSelection.PREFS, MODE_PRIVATE).edit().putString(MapSelection.MAP_ROOT_URI, uri.toString()).apply(); findMap(); } catch (Exception e) { fail(getString(R.string.map_folder_not_writable)); } });

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state); country = getIntent().getStringExtra("country"); region = getIntent().getStringExtra("region");
    displayCountry = CountryMapNames.displayName(this, country);
    // NaN defaults make a missing position fail the Double.isFinite check in findMap.
    latitude = getIntent().getDoubleExtra("latitude", Double.NaN); longitude = getIntent().getDoubleExtra("longitude", Double.NaN);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getColor(R.color.app_background));
    MaterialToolbar toolbar = new MaterialToolbar(this); toolbar.setTitle(getString(R.string.download_map)); toolbar.setBackgroundColor(getColor(R.color.primary)); toolbar.setTitleTextColor(Color.WHITE); toolbar.setNavigationIconTint(Color.WHITE); root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // 12 dp converted to pixels; for example, at density 2.0 the padding is 24 px.
    status = new TextView(this); status.setTextColor(getColor(R.color.app_on_surface)); int pad = Math.round(12 * getResources().getDisplayMetrics().density); status.setPadding(pad, pad, pad, pad); status.setTextSize(16); root.addView(status);
    // The maximum of 100 matches the percent reported by the service snapshot.
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setIndeterminate(true); root.addView(progress);
    retry = new MaterialButton(this); retry.setText(getString(R.string.retry)); retry.setVisibility(android.view.View.GONE); retry.setOnClickListener(v -> { pendingUrl = null; pendingRoot = null; failed = false; findMap(); }); root.addView(retry);
    MaterialButton back = new MaterialButton(this); back.setText(getString(R.string.back_to_map)); back.setOnClickListener(v -> finish()); root.addView(back); setContentView(root); SystemBarInsets.apply(root); setSupportActionBar(toolbar); if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true); ToolbarStyle.apply(this, toolbar);
    if (state != null) { pendingUrl = state.getString("pendingUrl"); pendingRoot = state.getString("pendingRoot"); selectedRegion = state.getString("selectedRegion"); choosingFolder = state.getBoolean("choosingFolder"); }
    // Three cases: a pending picker only shows its prompt and leaves the rest to the picker
    // callback; no pending download starts a lookup; a restored download resets started so the
    // grace period restarts, and the poll posted by onResume resumes tracking.
    if (choosingFolder) status.setText(getString(R.string.choose_download_folder)); else if (pendingUrl == null) findMap(); else { started = SystemClock.elapsedRealtime(); status.setText(getString(R.string.checking_download)); }
  }

  /**
   * Validates country and position, ensures a writable download folder, then looks up matching
   * maps on the worker.
   */
  private void findMap() {
    if (country == null || country.isBlank() || !Double.isFinite(latitude) || !Double.isFinite(longitude)) { fail(getString(R.string.missing_cache_country_position)); return; }
    retry.setVisibility(android.view.View.GONE); progress.setVisibility(android.view.View.VISIBLE); progress.setIndeterminate(true);
    Uri rootUri = MapSelection.root(this); DocumentFile root = rootUri == null ? null : DocumentFile.fromTreeUri(this, rootUri);
    // Passes the current root, possibly null, to the picker as its starting location.
    if (root == null || !root.canWrite()) { status.setText(getString(R.string.choose_download_folder)); choosingFolder = true; folderPicker.launch(rootUri); return; }
    status.setText(getString(R.string.finding_map_for, displayCountry));
    worker.execute(() -> { try { List<MapDownloadActivity.Entry> matches = findCountryFirst(this, country, region);
        // The broad scan from the index root runs only when the country-first lookup found
        // nothing. Sizes are fetched only for several matches, because only the choice dialog
        // shows them.
        if (matches.isEmpty()) collect(MapDownloadActivity.ROOT, 0, matches); List<Long> sizes = new ArrayList<>(); if (matches.size() > 1) for (MapDownloadActivity.Entry match : matches) sizes.add(MapDownloadActivity.remoteSize(match.url()));
        // Any lookup failure hands over to the manual index browser.
        main.post(() -> showMatches(matches, sizes, rootUri)); } catch (Exception e) { main.post(() -> openBrowser(getString(R.string.map_list_match_failed))); } }); }
  /** Builds a prompt label from cached index metadata only. */
  static String promptLabel(Context context, String country, String region) {
    // Uses the same walk as findCountryFirst, but reads only cached index data. It returns the
    // region-and-country label only when a region file matches, and the plain country name
    // otherwise. Unlike findCountryFirst, a country folder without a matching region does not end
    // the search.
    String label = CountryMapNames.displayName(context, country); List<MapDownloadActivity.Entry> root = MapDownloadActivity.readIndexCacheOnly(context, MapDownloadActivity.ROOT);
    for (MapDownloadActivity.Entry continent : root) { if (!continent.directory()) continue; List<MapDownloadActivity.Entry> entries = MapDownloadActivity.readIndexCacheOnly(context, continent.url()); MapDownloadActivity.Entry whole = null; MapDownloadActivity.Entry folder = null; for (MapDownloadActivity.Entry entry : entries) if (CountryMapNames.matches(country, entry.name())) { if (entry.directory()) folder = entry; else whole = entry; }
      // A region matches when the normalized names are equal or either contains the other.
      if (whole != null) return label; if (folder == null || region == null || region.isBlank()) continue; String wanted = MapMetadata.norm(region);
      for (MapDownloadActivity.Entry candidate : MapDownloadActivity.readIndexCacheOnly(context, folder.url())) if (!candidate.directory() && (MapMetadata.norm(candidate.name()).equals(wanted) || MapMetadata.norm(candidate.name()).contains(wanted) || wanted.contains(MapMetadata.norm(candidate.name())))) return context.getString(R.string.map_region_country, region, label); }
    return label; }
  /**
   * Runs the country-first lookup for its side effects only, ignoring the result and any error.
   * The application context keeps the caller's activity from being held.
   */
  static void prefetch(Context context, String country, String region) {
    try { findCountryFirst(context.getApplicationContext(), country, region); } catch (Exception ignored) {}
  }

  /**
   * Returns the remote size only when exactly one map matches; none, several or any error give -1.
   */
  static long prefetchSize(Context context, String country, String region) {
    try { List<MapDownloadActivity.Entry> matches = findCountryFirst(context.getApplicationContext(), country, region);
      return matches.size() == 1 ? MapDownloadActivity.remoteSize(matches.get(0).url()) : -1; } catch (Exception ignored) { return -1; }
  }

  /**
   * The first continent that lists a whole-country file wins with that single file. Otherwise the
   * first continent with a country folder returns its region matches, or every file in the folder
   * when there is no region or no match. The result is empty only when no continent lists the
   * country. A mutable list is always returned because findMap may add to it.
   */
  private static List<MapDownloadActivity.Entry> findCountryFirst(Context context, String country, String region) throws Exception {
    List<MapDownloadActivity.Entry> root = MapDownloadActivity.readIndexCached(context, MapDownloadActivity.ROOT);
    for (MapDownloadActivity.Entry continent : root) { if (!continent.directory()) continue; List<MapDownloadActivity.Entry> entries = MapDownloadActivity.readIndexCached(context, continent.url());
      MapDownloadActivity.Entry whole = null;
      MapDownloadActivity.Entry countryFolder = null;
      for (MapDownloadActivity.Entry entry : entries) {
        if (CountryMapNames.matches(country, entry.name())) {
          if (entry.directory()) countryFolder = entry;
          else whole = entry;
        }
      }
      // A whole-country file takes precedence over a country folder in the same continent.
      if (whole != null) return new ArrayList<>(List.of(whole));
      if (countryFolder == null) continue;
      List<MapDownloadActivity.Entry> regions = MapDownloadActivity.readIndexCached(context, countryFolder.url());
      if (region != null && !region.isBlank()) { List<MapDownloadActivity.Entry> matches = new ArrayList<>(); String wanted = MapMetadata.norm(region); for (MapDownloadActivity.Entry entry : regions) if (!entry.directory() && (MapMetadata.norm(entry.name()).equals(wanted) || MapMetadata.norm(entry.name()).contains(wanted) || wanted.contains(MapMetadata.norm(entry.name())))) matches.add(entry); if (!matches.isEmpty()) return matches; }
      List<MapDownloadActivity.Entry> maps = new ArrayList<>();
      for (MapDownloadActivity.Entry entry : regions) if (!entry.directory()) maps.add(entry);
      // Returned even when empty, and then findMap falls back to collect.
      return maps;
    }
    return new ArrayList<>();
  }
  /**
   * Depth-limited scan from the index root. Depths 0 and 1 descend into every directory; deeper
   * levels descend only into directories whose normalized URL contains a country alias. A call at
   * depth 4 returns at once, so only depths 0 to 3 are read.
   */
  private void collect(String url, int depth, List<MapDownloadActivity.Entry> matches) throws Exception { if (depth > 3) return; for (MapDownloadActivity.Entry entry : MapDownloadActivity.readIndexCached(this, url)) {
    if (entry.directory()) { String hay = MapMetadata.norm(entry.url()); if (depth < 2 || CountryMapNames.aliases(country).stream().anyMatch(hay::contains)) collect(entry.url(), depth + 1, matches); continue; }
    // A file is kept when its name matches the country, or when its URL contains a country alias
    // and either no region is given or the normalized name contains the normalized region.
    String source = MapMetadata.norm(entry.url()); String name = MapMetadata.norm(entry.name()); boolean exact = CountryMapNames.matches(country, entry.name()); boolean countryInUrl = CountryMapNames.aliases(country).stream().anyMatch(source::contains); boolean regionMatch = region != null && !region.isBlank() && name.contains(MapMetadata.norm(region)); if (exact || (countryInUrl && (region == null || region.isBlank() || regionMatch))) matches.add(entry); } }

  /**
   * Runs on the main thread and may arrive after the screen is finishing, in which case it is
   * ignored. sizes is index-aligned with matches whenever the dialog is shown.
   */
  private void showMatches(List<MapDownloadActivity.Entry> matches, List<Long> sizes, Uri root) {
    if (isFinishing() || isDestroyed()) return;
    // A single match downloads without asking.
    if (matches.size() == 1) { download(matches.get(0), root); return; }
    if (matches.isEmpty()) { openBrowser(getString(R.string.no_region_match)); return; }
    // Bytes are shown in MiB; for example, 52428800 bytes / 1048576 gives 50.0.
    String[] labels = new String[matches.size()]; for (int i = 0; i < labels.length; i++) { long bytes = sizes.get(i); labels[i] = CountryMapNames.displayName(this, matches.get(i).name()) + (bytes > 0 ? getString(R.string.download_size_suffix, bytes / 1_048_576d) : ""); }
    // Cancel only dismisses the dialog, and the screen keeps its status until the user goes back.
    new AppDialogBuilder(this).setTitle(getString(R.string.choose_map_region)).setItems(labels, (d, w) -> download(matches.get(w), root)).setNegativeButton(R.string.cancel, null).show(); }
  /**
   * Replaces this screen with the index browser, passing the country and region as suggestions.
   */
  private void openBrowser(String message) { if (isFinishing() || isDestroyed()) return; status.setText(message); progress.setVisibility(android.view.View.GONE); startActivity(new Intent(this, MapDownloadActivity.class).putExtra("suggestCountry", country).putExtra("suggestRegion", region)); finish(); }
  private void download(MapDownloadActivity.Entry entry, Uri rootUri) {
    selectedRegion = CountryMapNames.matches(country, entry.name()) ? "" : region;
    // Retry shortly until the activity is in the foreground.
    if (!resumed) { main.postDelayed(() -> { if (!isFinishing() && !isDestroyed()) download(entry, rootUri); }, 300); return; }
    // An existing file with the same name is reused only if it covers the position. Otherwise the
    // download fails rather than overwrite it, which matches EXTRA_REPLACE being false.
    DocumentFile root = DocumentFile.fromTreeUri(this, rootUri); DocumentFile existing = root == null ? null : root.findFile(entry.name());
    if (existing != null && MapCoverage.contains(this, existing.getUri(), latitude, longitude)) { complete(existing.getUri()); return; } if (existing != null) { fail(getString(R.string.existing_map_unusable)); return; }
    // The stale result for this root and URL is removed synchronously before the enqueue, so the
    // first poll cannot read a previous run's outcome.
    pendingUrl = entry.url(); pendingRoot = rootUri.toString(); started = SystemClock.elapsedRealtime(); getSharedPreferences("map_download_results", MODE_PRIVATE).edit().remove(MapDownloadService.resultKey(pendingRoot, pendingUrl)).commit();
    status.setText(getString(R.string.downloading_map_of, displayCountry)); Intent intent = new Intent(this, MapDownloadService.class).setAction(MapDownloadService.ACTION_ENQUEUE).putExtra(MapDownloadService.EXTRA_NAME, entry.name()).putExtra(MapDownloadService.EXTRA_URL, pendingUrl).putExtra(MapDownloadService.EXTRA_ROOT, pendingRoot).putExtra(MapDownloadService.EXTRA_REPLACE, false).putExtra(MapDownloadService.EXTRA_COUNTRY, country).putExtra(MapDownloadService.EXTRA_REGION, selectedRegion == null ? region : selectedRegion);
    // The first poll comes after 500 ms; removing callbacks first keeps a single polling chain.
    try { ContextCompat.startForegroundService(this, intent); main.removeCallbacks(poll); main.postDelayed(poll, 500); } catch (Exception e) { fail(getString(R.string.download_start_failed)); } }
  /**
   * The service result is "ERROR" on failure, a map URI once the download has finished, and empty
   * while the download is still running.
   */
  private void updateDownload() { if (!resumed || pendingUrl == null || checking || failed) return;
    String uri = MapDownloadService.result(this, pendingRoot, pendingUrl); if ("ERROR".equals(uri)) { fail(getString(R.string.download_retry_help)); return; }
    if (!uri.isEmpty()) { checking = true; status.setText(getString(R.string.checking_map)); worker.execute(() -> { Uri map = Uri.parse(uri); boolean ok = MapCoverage.contains(this, map, latitude, longitude); main.post(() -> { checking = false; if (isFinishing() || isDestroyed()) return;
        // If the screen paused during the check, nothing completes here, and the next poll after
        // onResume checks again.
        if (!ok) fail(getString(R.string.downloaded_map_unusable)); else if (resumed) complete(map); }); }); return; }
    // The 5000 ms grace gives the service time to report itself active after being started.
    MapDownloadService.Snapshot snapshot = MapDownloadService.snapshot(); if (!snapshot.active() && SystemClock.elapsedRealtime() - started > 5000) { fail(getString(R.string.download_interrupted)); return; }
    // A negative percent means unknown progress and gives an indeterminate bar. Only this path
    // reschedules the poll, so polling ends after a result or a failure.
    status.setText(getString(R.string.map_download_status, displayCountry, snapshot.status())); progress.setIndeterminate(snapshot.percent() < 0); if (snapshot.percent() >= 0) progress.setProgress(snapshot.percent()); main.postDelayed(poll, 500); }
  /**
   * pendingUrl is null when an existing file was reused, so the saved metadata then has no source
   * URL.
   */
  private void complete(Uri uri) { MapMetadata.save(this, uri, country, selectedRegion == null ? region : selectedRegion, pendingUrl); MapCoverage.activate(this, uri); completed = true; setResult(RESULT_OK, new Intent().setData(uri)); finish(); }
  /**
   * Stops polling and offers retry; failed blocks further polls until retry clears it.
   */
  private void fail(String message) { if (isFinishing() || isDestroyed()) return; failed = true; main.removeCallbacks(poll); status.setText(message); progress.setVisibility(android.view.View.GONE); retry.setVisibility(android.view.View.VISIBLE); }
  /**
   * onResume polls at once to pick up results that arrived while paused; onPause cancels polling
   * so nothing runs in the background.
   */
  @Override protected void onResume() { super.onResume(); resumed = true; main.post(poll); } @Override protected void onPause() { resumed = false; main.removeCallbacks(poll); super.onPause(); }
  /**
   * The keys match those read back in onCreate.
   */
  @Override protected void onSaveInstanceState(Bundle state) { state.putString("pendingUrl", pendingUrl); state.putString("pendingRoot", pendingRoot); state.putString("selectedRegion", selectedRegion); state.putBoolean("choosingFolder", choosingFolder); super.onSaveInstanceState(state); }
  /**
   * An enqueued but uncompleted download is reported as continuing, so the caller can keep
   * tracking it through the two extras. This covers back, up and the hand-over to the browser.
   */
  @Override public void finish() { if (!completed && pendingRoot != null && pendingUrl != null) setResult(RESULT_DOWNLOAD_CONTINUES, new Intent().putExtra(EXTRA_PENDING_ROOT, pendingRoot).putExtra(EXTRA_PENDING_URL, pendingUrl)); super.finish(); }
  /**
   * shutdownNow interrupts a running lookup; late posts are dropped by the cleared handler, and
   * those posted after it by the finishing checks.
   */
  @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy(); } @Override public boolean onSupportNavigateUp() { finish(); return true; }
}
