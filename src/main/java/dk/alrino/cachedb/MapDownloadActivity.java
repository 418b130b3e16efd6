/*
 * Lists map folders and .map files from the Mapsforge v5 server, keeps each listing in shared
 * preferences, and hands a chosen map to MapDownloadService, then follows that download's state.
 * Listings load on one worker thread and are posted back to the main thread, where a generation
 * counter drops any answer for a folder the user has already left. With a suggested country, the
 * first creation walks the continent listings to open that country's place and mark its entries.
 * Tapping a file makes sure a writable folder is granted, asks to download or replace, and starts
 * the service.
 */
package dk.alrino.cachedb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Browses the Mapsforge server's directory listings and downloads or replaces single maps through
 * MapDownloadService. DownloadStatusCoordinator skips this screen, so it shows the progress of its
 * own download itself. Listings are cached per URL for AutoMapDownloadActivity's lookups.
 */
public final class MapDownloadActivity extends AppCompatActivity {
  /**
   * Base of every listing URL: parse keeps only links below it, the subtitle strips its length,
   * and Back finishes the screen here.
   */
  static final String ROOT = "https://download.mapsforge.org/maps/v5/";
  /**
   * One mod_autoindex table row: the link, then the date and size cells. The header's "?C=N;O=D"
   * links sit in th cells and never match; the parent row matches but points above the listing.
   */
  private static final Pattern ROW = Pattern.compile("<a href=\"([^\"]+)\">[^<]*</a>\\s*</td>\\s*<td[^>]*>([^<]*)</td>\\s*<td[^>]*>([^<]*)</td>");
  /**
   * Shared-preferences file: key url holds the listing as a JSON array of five-element arrays, key
   * "at:"+url holds the time it was fetched in ms.
   */
  private static final String CACHE = "map_index_cache";
  /** A cached listing younger than this is reused, so MapActivity's prefetch followed by AutoMapDownloadActivity fetches each listing once. */
  private static final long FRESH = 10 * 60 * 1000L;
  private static final int MENU_REFRESH = 1;
  /**
   * Every UI change from the worker is posted here; onDestroy clears its queue.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so listing fetches and the suggestion walk run one at a time in the order
   * they were asked for.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private MaterialToolbar toolbar;
  private LinearLayout list;
  private TextView status;
  private ProgressBar progress;
  /**
   * current is the open folder URL; pending* describe the download this screen started and feed
   * render; picked* keep the tapped map while the folder picker is open.
   */
  private String country, region, current = ROOT, pendingName, pendingUrl, pendingRoot, pickedName, pickedUrl;
  /**
   * elapsedRealtime at enqueue, so render can tell a service that has not started yet from one
   * that never will.
   */
  private long started;
  /**
   * Set by render only; the status line's tap retries only while it is true.
   */
  private boolean retryable;
  /** Counts listing requests; a listing that arrives after the user moved on is dropped. */
  private int generation;
  /** Continent and country URLs found for suggestCountry. */
  private Set<String> suggested = new HashSet<>();

  /** Name equals the percent-decoded last URL segment (without the '/' of a directory). */
  public record Entry(String name, String url, boolean directory, String modified, String size) {}

  /**
   * Rebuilds the service's snapshot from the broadcast extras, with percent -1 and queue 0 when
   * missing; it is registered only between onResume and onPause.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { render(new MapDownloadService.Snapshot(i.getBooleanExtra(MapDownloadService.EXTRA_ACTIVE, false), i.getStringExtra(MapDownloadService.EXTRA_STATUS), i.getIntExtra(MapDownloadService.EXTRA_PERCENT, -1), i.getIntExtra(MapDownloadService.EXTRA_QUEUE, 0))); } };
  /** As in AutoMapDownloadActivity: the grant is made persistable and saved as "map_root_uri"; the tapped map is then offered again. */
  private final ActivityResultLauncher<Uri> folderPicker = registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> { String name = pickedName, url = pickedUrl; pickedName = null; pickedUrl = null; if (uri == null) { toast(getString(R.string.no_download_folder)); return; }
    // If the grant or the save fails, the tapped map is not offered again.
    try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); getSharedPreferences(MapSelection.PREFS, MODE_PRIVATE).edit().putString(MapSelection.MAP_ROOT_URI, uri.toString()).apply(); } catch (Exception e) { toast(getString(R.string.map_folder_not_writable)); return; }
    // The entry is rebuilt with empty date and size, so the question that follows has no remote
    // size to show.
    if (url != null) pick(new Entry(name, url, false, "", "")); });

  /**
   * Blocking GET, so it runs on the worker only: any status other than 200 throws, and the whole
   * body is read into memory in 16 KiB chunks and decoded as UTF-8 before parsing.
   */
  static List<Entry> readIndex(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setConnectTimeout(20000); c.setReadTimeout(30000); c.setRequestProperty("User-Agent", "CacheDB");
    try { if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode()); ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] buf = new byte[16384]; for (int n; (n = in.read(buf)) >= 0;) out.write(buf, 0, n); }
      return parse(url, new String(out.toByteArray(), StandardCharsets.UTF_8)); } finally { c.disconnect(); } }
  /**
   * hrefs are resolved against the listing URL; only links below it survive, which drops the parent
   * directory ("/maps/") and sort links. Files other than .map are left out.
   */
  static List<Entry> parse(String base, String html) throws Exception {
    // Example with base ROOT: href "europe/" resolves to ROOT+"europe/", a directory named
    // "europe"; href "../" resolves to ".../maps/" and is skipped. A link equal to the base itself
    // and any link with a query or fragment are skipped as well.
    URL from = new URL(base); List<Entry> entries = new ArrayList<>(); Matcher m = ROW.matcher(html);
    while (m.find()) { String url = new URL(from, m.group(1)).toString(); if (!url.startsWith(base) || url.length() == base.length() || url.contains("?") || url.contains("#")) continue; boolean directory = url.endsWith("/"); String name = name(url);
      // The date and size cells have &nbsp; removed and are trimmed; they are kept as text and not
      // parsed.
      if (directory || name.toLowerCase(Locale.ROOT).endsWith(".map")) entries.add(new Entry(name, url, directory, m.group(2).replace("&nbsp;", "").trim(), m.group(3).replace("&nbsp;", "").trim())); }
    return entries; }
  /**
   * Same as read without force: a fresh cache is used, otherwise the network.
   */
  static List<Entry> readIndexCached(Context context, String url) throws Exception { return read(context, url, false); }
  private static List<Entry> read(Context context, String url, boolean force) throws Exception {
    // A missing timestamp reads as 0, so an uncached URL is always fetched; a fresh but empty
    // cached list is not trusted and is fetched again. Example: fetched at minute 0, reused at
    // minute 9, fetched again at minute 11.
    SharedPreferences p = context.getSharedPreferences(CACHE, MODE_PRIVATE); if (!force && System.currentTimeMillis() - p.getLong("at:" + url, 0) < FRESH) { List<Entry> cached = readIndexCacheOnly(context, url); if (!cached.isEmpty()) return cached; }
    // A failed fetch throws before this point, so the old cache and its timestamp stay as they
    // were. Fields are stored in record order, which readIndexCacheOnly reads back by index.
    List<Entry> entries = readIndex(url); JSONArray j = new JSONArray(); for (Entry e : entries) j.put(new JSONArray().put(e.name()).put(e.url()).put(e.directory()).put(e.modified()).put(e.size()));
    // Listing and timestamp are written in one edit, so a timestamp never marks a listing that was
    // not stored.
    p.edit().putString(url, j.toString()).putLong("at:" + url, System.currentTimeMillis()).apply(); return entries; }
  /** Never touches the network; a missing or unreadable cache gives an empty list. */
  static List<Entry> readIndexCacheOnly(Context context, String url) {
    // A bad row anywhere discards the whole list, not just that row.
    List<Entry> entries = new ArrayList<>(); try { JSONArray j = new JSONArray(context.getSharedPreferences(CACHE, MODE_PRIVATE).getString(url, "[]")); for (int i = 0; i < j.length(); i++) { JSONArray e = j.getJSONArray(i); entries.add(new Entry(e.getString(0), e.getString(1), e.getBoolean(2), e.getString(3), e.getString(4))); } return entries; } catch (Exception e) { return new ArrayList<>(); } }
  /** HEAD request; 0 or -1 when the server gives no length. */
  static long remoteSize(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setRequestMethod("HEAD"); c.setConnectTimeout(10000); c.setReadTimeout(10000); c.setRequestProperty("User-Agent", "CacheDB");
    // A status other than 200 also gives -1.
    try { return c.getResponseCode() == HttpURLConnection.HTTP_OK ? c.getContentLengthLong() : -1; } finally { c.disconnect(); } }
  /** E.g. 222298112 bytes gives " (212.0 MB)"; from 1 GiB on the size is given in GB. */
  static String promptSize(Context context, long bytes) { return bytes >= 1_073_741_824L ? context.getString(R.string.download_size_parenthetical_gb, bytes / 1_073_741_824d) : context.getString(R.string.download_size_parenthetical_mb, bytes / 1_048_576d); }
  /**
   * ".../v5/europe/" gives "europe"; ".../europe/germany.map" gives "germany.map"; percent escapes
   * are decoded after the split.
   */
  private static String name(String url) { String path = url.endsWith("/") ? url.substring(0, url.length() - 1) : url; return Uri.decode(path.substring(path.lastIndexOf('/') + 1)); }
  /**
   * Searching from length-2 skips a trailing slash, so ".../europe/germany/" gives ".../europe/"
   * and ".../europe/germany.map" also gives ".../europe/".
   */
  private static String parent(String url) { return url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1); }

  @Override protected void onCreate(Bundle state) {
    // A blank country counts as none; a blank region is handled later by regionMatches.
    super.onCreate(state); country = getIntent().getStringExtra("suggestCountry"); region = getIntent().getStringExtra("suggestRegion"); if (country != null && country.isBlank()) country = null;
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getColor(R.color.app_background));
    toolbar = new MaterialToolbar(this); toolbar.setTitle(getString(R.string.download_map)); toolbar.setBackgroundColor(getColor(R.color.primary)); toolbar.setTitleTextColor(Color.WHITE); toolbar.setSubtitleTextColor(Color.WHITE); toolbar.setNavigationIconTint(Color.WHITE); root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    root.addView(text(getString(R.string.map_browser_help), 14)); if (country != null) root.addView(text(getString(R.string.suggested_map_country, CountryMapNames.displayName(this, country)), 14));
    // A failed or cancelled download is retried by tapping its status line.
    status = text("", 16); status.setVisibility(View.GONE); status.setOnClickListener(v -> { if (retryable) pick(new Entry(pendingName, pendingUrl, false, "", "")); }); root.addView(status);
    // Hidden until render finds a download; max 100 matches the service's percent.
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setVisibility(View.GONE); progress.setPadding(dp(16), 0, dp(16), 0); root.addView(progress);
    // Weight 1 with height 0 lets the list fill the height left below the status lines.
    ScrollView scroll = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root); SystemBarInsets.apply(root); setSupportActionBar(toolbar); if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true); ToolbarStyle.apply(this, toolbar);
    // Back goes up one folder; at the root it leaves the screen.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { if (ROOT.equals(current)) finish(); else open(parent(current), false); } });
    // picked* survive recreation so a picker result arriving afterwards still offers the map, and
    // the suggestion marks are kept without walking again.
    if (state != null) { current = state.getString("current", ROOT); pendingName = state.getString("pendingName"); pendingUrl = state.getString("pendingUrl"); pendingRoot = state.getString("pendingRoot"); pickedName = state.getString("pickedName"); pickedUrl = state.getString("pickedUrl"); started = state.getLong("started"); List<String> marks = state.getStringArrayList("suggested"); if (marks != null) suggested = new HashSet<>(marks); }
    // The suggestion walk runs only on first creation; after recreation the saved folder is
    // reopened.
    if (state == null && country != null) suggest(); else open(current, false); }

  /**
   * Walks the continents like AutoMapDownloadActivity.findCountryFirst and opens the country's
   * folder, or the continent holding a whole-country file. Nothing found stays at the root.
   */
  private void suggest() { int g = ++generation; list.removeAllViews(); list.addView(text(getString(R.string.finding_map_country, CountryMapNames.displayName(this, country)), 16));
    // Listings come through the 10-minute cache, so a walk right after a prefetch costs no
    // requests; target stays ROOT until a continent matches.
    worker.execute(() -> { Set<String> found = new HashSet<>(); String target = ROOT; boolean failed = false; try { for (Entry continent : readIndexCached(this, ROOT)) { if (!continent.directory()) continue;
          // A whole-country file wins over a country folder, as in findCountryFirst: its continent is opened.
          String hit = null; for (Entry e : readIndexCached(this, continent.url())) if (CountryMapNames.matches(country, e.name())) { found.add(continent.url()); found.add(e.url()); hit = e.directory() && hit == null ? e.url() : continent.url(); }
          // The first continent with a match ends the walk; any exception sets failed while target
          // is still ROOT.
          if (hit != null) { target = hit; break; } } } catch (Exception e) { failed = true; }
      // The not-found toast is shown only after a walk that succeeded; a failed walk opens the
      // root without it.
      String folder = target; boolean missing = !failed && ROOT.equals(target); main.post(() -> { if (g != generation || isDestroyed()) return; suggested = found; if (missing) toast(getString(R.string.map_not_found_country, CountryMapNames.displayName(this, country))); open(folder, false); }); }); }
  /**
   * Bumping generation makes any earlier listing still in flight be dropped; the subtitle is the
   * decoded path below ROOT, e.g. "europe/germany".
   */
  private void open(String url, boolean force) { current = url; int g = ++generation; toolbar.setSubtitle(ROOT.equals(url) ? null : Uri.decode(url.substring(ROOT.length()))); list.removeAllViews(); list.addView(text(getString(R.string.loading_map_list), 16));
    // A failed read becomes null, which show turns into a tappable error.
    worker.execute(() -> { List<Entry> entries; try { entries = read(this, url, force); } catch (Exception e) { entries = null; } List<Entry> result = entries; main.post(() -> { if (g == generation && !isDestroyed()) show(result); }); }); }
  /** A null list means the listing failed; tapping the message loads it again. */
  private void show(List<Entry> entries) { list.removeAllViews(); if (!ROOT.equals(current)) row(getString(R.string.map_parent_folder), null, false, v -> open(parent(current), false));
    if (entries == null) { TextView error = text(getString(R.string.map_list_network_error), 16); error.setOnClickListener(v -> open(current, true)); list.addView(error); return; }
    // The suggested mark is the label wrapped again in the same format with the mark symbol as its
    // second part.
    for (Entry e : entries) { boolean mark = isSuggested(e); String label = getString(R.string.map_entry_label, getString(e.directory() ? R.string.map_entry_folder_symbol : R.string.map_entry_download_symbol), CountryMapNames.displayName(this, e.name())); if (mark) label = getString(R.string.map_entry_label, label, getString(R.string.map_entry_suggested_symbol));
      // Only files get a detail line with remote date and size; folders open on tap, files go to
      // pick.
      row(label, e.directory() ? null : getString(R.string.map_remote_date, e.modified()) + MapCatalog.sizeSuffix(this, e.size()), mark, v -> { if (e.directory()) open(e.url(), false); else pick(e); }); } }
  /**
   * && binds tighter than ||, so the third case is a file whose parent folder matches the country
   * and whose own name matches the region.
   */
  private boolean isSuggested(Entry e) { return country != null && (suggested.contains(e.url()) || CountryMapNames.matches(country, e.name()) || !e.directory() && CountryMapNames.matches(country, name(parent(e.url()))) && regionMatches(e.name())); }
  /** Loose like AutoMapDownloadActivity: equal, or either normalised name containing the other. */
  private boolean regionMatches(String file) { if (region == null || region.isBlank()) return false; String name = MapMetadata.norm(file.replaceFirst("(?i)\\.map$", "")), wanted = MapMetadata.norm(region); return !name.isEmpty() && !wanted.isEmpty() && (name.equals(wanted) || name.contains(wanted) || wanted.contains(name)); }

  /** A map of the same name in the folder is replaced (replace=true), after its own question. */
  private void pick(Entry entry) { Uri rootUri = MapSelection.root(this); DocumentFile root = rootUri == null ? null : DocumentFile.fromTreeUri(this, rootUri);
    if (root == null || !root.canWrite()) { pickedName = entry.name(); pickedUrl = entry.url(); folderPicker.launch(rootUri); return; }
    // findFile looks only at direct children of the chosen folder, by exact name.
    boolean replace = root.findFile(entry.name()) != null; String label = CountryMapNames.displayName(this, entry.name());
    String message = replace ? getString(R.string.confirm_map_replace, label) : getString(R.string.confirm_map_download, label + MapCatalog.sizeSuffix(this, entry.size()));
    // rootUri is not null here, since a null URI leaves root null and returns above.
    new AppDialogBuilder(this).setTitle(getString(R.string.download_map)).setMessage(message).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.download, (d, w) -> enqueue(entry, rootUri.toString(), replace)).show(); }
  /**
   * Country and region go along only for the suggested country's maps ("" region for a whole-country
   * file, as AutoMapDownloadActivity does); otherwise the service takes them from the old map or the URL.
   */
  private void enqueue(Entry entry, String root, boolean replace) {
    // whole means the file itself is named for the country; inCountry means its parent folder is.
    boolean whole = country != null && CountryMapNames.matches(country, entry.name()), inCountry = country != null && CountryMapNames.matches(country, name(parent(entry.url())));
    // The old result for this root and URL is removed with commit, so render cannot show a
    // previous download's outcome as this one's.
    pendingName = entry.name(); pendingUrl = entry.url(); pendingRoot = root; started = SystemClock.elapsedRealtime(); getSharedPreferences("map_download_results", MODE_PRIVATE).edit().remove(MapDownloadService.resultKey(pendingRoot, pendingUrl)).commit();
    // Example with country "germany": "germany.map" sends the country and region ""; a file in
    // "germany/" matching the region sends both; one not matching sends the country and a null
    // region; any other map sends neither.
    Intent intent = new Intent(this, MapDownloadService.class).setAction(MapDownloadService.ACTION_ENQUEUE).putExtra(MapDownloadService.EXTRA_NAME, pendingName).putExtra(MapDownloadService.EXTRA_URL, pendingUrl).putExtra(MapDownloadService.EXTRA_ROOT, pendingRoot).putExtra(MapDownloadService.EXTRA_REPLACE, replace).putExtra(MapDownloadService.EXTRA_COUNTRY, whole || inCountry ? country : null).putExtra(MapDownloadService.EXTRA_REGION, whole ? "" : inCountry && regionMatches(entry.name()) ? region : null);
    // If the service cannot start, pendingUrl is cleared, so render goes back to showing the
    // service's own status.
    try { ContextCompat.startForegroundService(this, intent); } catch (Exception e) { pendingUrl = null; toast(getString(R.string.download_start_failed)); }
    // Re-read after the 5 s grace, so a service that never reported itself shows as cancelled.
    render(MapDownloadService.snapshot()); main.postDelayed(() -> render(MapDownloadService.snapshot()), 5500); }
  /**
   * Reads the pending download like AutoMapDownloadActivity.updateDownload: the stored result first
   * ("ERROR", a URI, or "" while pending), then whether the service is running this URL. Without a
   * download of its own the screen shows the service's status as DownloadStatusCoordinator does.
   */
  private void render(MapDownloadService.Snapshot s) { retryable = false; String text = null; int percent = -2;
    // Checks go in order: error, done, this URL running, waiting, cancelled. Example: enqueued at
    // t with no result and the service idle: waiting at t+3 s, cancelled and retryable at t+6 s.
    if (pendingUrl != null) { String result = MapDownloadService.result(this, pendingRoot, pendingUrl); int state;
      if ("ERROR".equals(result)) { state = R.string.map_download_error_retry; retryable = true; } else if (!result.isEmpty()) state = R.string.map_download_complete;
      else if (s.active() && pendingUrl.equals(MapDownloadService.activeUrl())) { percent = s.percent(); state = percent >= 0 ? R.string.map_download_percent : R.string.map_download_fetching; }
      else if (s.active() || SystemClock.elapsedRealtime() - started < 5000) { percent = -1; state = R.string.map_download_waiting; } else { state = R.string.map_download_cancelled_retry; retryable = true; }
      // Only the percent state takes the number as a format argument.
      text = getString(R.string.map_download_status, CountryMapNames.displayName(this, pendingName), state == R.string.map_download_percent ? getString(state, percent) : getString(state)); }
    else if (s.active()) { percent = s.percent(); text = (s.status() == null || s.status().isBlank() ? getString(R.string.download_in_progress) : s.status()) + (s.queued() > 0 ? getString(R.string.download_queue_suffix, s.queued()) : ""); }
    // The bar shows whenever percent is -1 or more, even without status text.
    status.setVisibility(text == null ? View.GONE : View.VISIBLE); status.setText(text); progress.setVisibility(percent < -1 ? View.GONE : View.VISIBLE); progress.setIndeterminate(percent < 0); if (percent >= 0) progress.setProgress(percent); }

  /**
   * A bold title marks a suggested entry; the detail line is indented and padded beneath it.
   */
  private void row(String label, String detail, boolean bold, View.OnClickListener click) { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(0, dp(4), 0, dp(4)); TextView title = text(label, 16); if (bold) title.setTypeface(Typeface.DEFAULT_BOLD); row.addView(title);
    if (detail != null) { TextView sub = text(detail, 13); sub.setPadding(dp(16), 0, dp(16), dp(4)); row.addView(sub); } row.setOnClickListener(click); list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); }
  /**
   * The size is in sp, so it scales with the user's font setting.
   */
  private TextView text(String value, int sp) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(getColor(R.color.app_on_surface)); t.setPadding(dp(16), dp(8), dp(16), dp(8)); return t; }
  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
  /**
   * Example: density 2.75 makes 16 dp into 44 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  @Override public boolean onCreateOptionsMenu(Menu menu) { menu.add(0, MENU_REFRESH, 0, R.string.refresh); return true; }
  /**
   * force skips the 10-minute cache, so Refresh always refetches the open folder.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) { if (item.getItemId() != MENU_REFRESH) return super.onOptionsItemSelected(item); open(current, true); return true; }
  /**
   * The immediate render catches up on broadcasts missed while the screen was paused.
   */
  @Override protected void onResume() { super.onResume(); ContextCompat.registerReceiver(this, receiver, new IntentFilter(MapDownloadService.ACTION_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED); render(MapDownloadService.snapshot()); }
  @Override protected void onPause() { unregisterReceiver(receiver); super.onPause(); }
  @Override protected void onSaveInstanceState(Bundle state) { state.putString("current", current); state.putString("pendingName", pendingName); state.putString("pendingUrl", pendingUrl); state.putString("pendingRoot", pendingRoot); state.putString("pickedName", pickedName); state.putString("pickedUrl", pickedUrl); state.putLong("started", started); state.putStringArrayList("suggested", new ArrayList<>(suggested)); super.onSaveInstanceState(state); }
  /**
   * Removes pending posts and interrupts the worker; posts already queued are also guarded by
   * generation and isDestroyed.
   */
  @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy(); }
  /**
   * Up leaves the screen at once, unlike Back, which climbs one folder.
   */
  @Override public boolean onSupportNavigateUp() { finish(); return true; }
}
