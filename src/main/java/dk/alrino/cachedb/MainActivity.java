/*
 * Runs the main cache list. It keeps a folder tree and a chosen sqlite.db3 document in shared
 * preferences, prepares that document through DirectDatabase and DatabasePreparation, and then
 * pages rows from GsakDatabase into CacheAdapter on one worker thread. Control runs open, then
 * onPrepared, then adopt, then reload or load, then settle, and the counters openGeneration and
 * listGeneration drop results that a newer open or query has overtaken. Location and
 * rotation-sensor updates feed the adapter and the open compass dialog. Flags, deletions, custom
 * fields and imports write on the same worker, and marking, filter and revision changes reach the
 * list through MarkingStateTracker, preference hashes and onResume.
 */
package dk.alrino.cachedb;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.alrino.cachedb.databinding.ActivityMainBinding;
import dk.alrino.cachedb.databinding.DialogSingleChoiceBinding;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/**
 * The cache list of the selected database: asks for the database folder on first run, prepares the
 * chosen sqlite.db3 (directly with a search index, or as a verified copy) and lists, searches,
 * sorts, filters and pages its caches with distance and bearing from the own position. Its menus
 * hold a cache's actions (long press), GPX import, adding a cache, the settings and About.
 */
public final class MainActivity extends AppCompatActivity implements CacheAdapter.Listener, SensorEventListener {
    /**
     * Rows fetched per query. A page shorter than this marks the list complete, and each later
     * page asks for the next offset, which grows by this step.
     */
    private static final int PAGE = 100;
    /**
     * Sort keys handed to GsakDatabase.listCaches. Index i matches ORDER_LABELS[i], so both arrays
     * must keep the same length and order; "order" always holds one of these strings, and
     * chooseOrder finds its dialog position with indexOf.
     */
    private static final String[] ORDERS = {"NAME", "CODE", "DIFFICULTY", "TERRAIN", "FAVORITES", "DISTANCE"};
    /**
     * Dialog titles for ORDERS, kept at the same positions.
     */
    private static final int[] ORDER_LABELS = {R.string.sort_name, R.string.sort_code, R.string.sort_difficulty,
            R.string.sort_terrain, R.string.sort_favorites, R.string.sort_distance};
    /**
     * One database found under the chosen tree: name is its parent folder's display name, and file
     * is the sqlite.db3 document inside that folder.
     */
    private record Choice(String name, DocumentFile file) { }
    /** The geocaching service's lookup of one cache: the JSON that GsakWriter.importCache reads. */
    private static final String GEOCACHE_URL = "https://api.groundspeak.com/v1/geocaches/";
    /**
     * Shown in the About dialog; the mail address also builds the mailto link there.
     */
    private static final String CONTACT_MAIL = "contact@cachedb.example", CONTACT_WEB = "https://cachedb.example/";
    /**
     * The fixed marking kinds whose colours the markings dialog edits. STANDARD_LABELS holds their
     * titles at the same index, so the two arrays must stay aligned.
     */
    private static final String[] STANDARD_MARKINGS = {MarkingPreferences.FOUND, MarkingPreferences.OWNED,
            MarkingPreferences.UNAVAILABLE, MarkingPreferences.FLAGGED};
    private static final int[] STANDARD_LABELS = {R.string.found, R.string.legend_owned, R.string.legend_unavailable, R.string.marking_userflag};

    /**
     * View binding, set first in onCreate; every later method reads views through it.
     */
    private ActivityMainBinding binding;
    private CacheAdapter adapter;
    /**
     * Main-thread handler that receives worker results, the search delay and the status timeout;
     * onDestroy clears all its callbacks at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** List queries and folder listings, one at a time. Preparation runs on DatabasePreparation's queue. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The selected database document, or null until one is opened. A tap on the status text reads
     * it to choose between picking a database and retrying.
     */
    private DocumentFile source;
    /**
     * Database and search-index files from the last adopted preparation. While null, the data menu
     * items are disabled, load returns at once and databaseIntent must not be called.
     */
    private DatabaseMirror.Result prepared;
    /**
     * The source's parent folder name, shown as the title and passed to child screens.
     */
    private String databaseName = "";
    /**
     * One of ORDERS; it is restored from saved state in onCreate and replaced by chooseOrder.
     */
    private String order = "NAME";
    /** openGeneration drops preparation results of an earlier open; listGeneration drops stale pages. */
    private int openGeneration, listGeneration;
    /**
     * preparing: a foreground preparation runs; failed: the last preparation or query threw, so a
     * status tap retries; loading: a page is in flight; complete: the last page was short;
     * started: onStart has run once; childShown: the last startActivity went to this app's own
     * package; quickUserFlag: the flag-only filter, mirrored in preferences.
     */
    private boolean preparing, failed, loading, complete, started, childShown, quickUserFlag;
    /**
     * loaded counts the rows in the adapter and is the next page offset. total is the count from
     * the last first page and is shown as the subtitle. filterFingerprint is the hash of the
     * filter preference map, compared in onResume to notice edits made in FilterActivity.
     */
    private int loaded, total, filterFingerprint;
    /**
     * MapDataIndex revision of the prepared database at the last query; onResume requeries when it
     * differs, so writes made by other screens show up.
     */
    private long revision;
    /**
     * A one-off message that settle shows briefly after the next finished query or check, then
     * clears.
     */
    private String note;
    /**
     * Cancellation handle of the latest list query; a new first page cancels it.
     */
    private CancellationSignal query;
    /**
     * Keeps a snapshot of the marking preferences so each consume can tell whether they changed in
     * a way that needs a new query or only a repaint.
     */
    private final MarkingStateTracker markingTracker = new MarkingStateTracker();
    private LocationManager locations;
    private SensorManager sensors;
    private Sensor rotation;
    /**
     * position is the latest fix, used for distances, the compass and the true heading. sortedFrom
     * is the position the current first page was queried with, and it is null when that page was
     * sorted without one.
     */
    private Location position, sortedFrom;
    /** The open compass dialog's view, fed with the position and heading; null when closed. */
    private CompassView compass;
    /**
     * Held as one instance so that removeUpdates in onStop removes exactly the listener that
     * requestLocationUpdates registered.
     */
    private final LocationListener locationListener = this::located;
    /**
     * Posted with a delay by the search watcher; removing it before each repost leaves only the
     * last keystroke's run, which scrolls to the top.
     */
    private final Runnable searchRequery = () -> reload(true);
    /**
     * Puts the idle text back after a temporary status message.
     */
    private final Runnable hideStatus = () -> status(idleText(), true);

    /**
     * The picker result is null when the user cancels, and then nothing is stored.
     */
    private final ActivityResultLauncher<Uri> folderPicker = registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(), uri -> {
                if (uri == null) return;
                // Persisted, so the folder stays readable (and writable for edits) after a restart.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // chooseDatabase and pickFolder read this key; storing it before listing lets the
                // chooser list the new tree at once.
                prefs().edit().putString("root_uri", uri.toString()).apply();
                chooseDatabase();
            });
    /** All-files access lets StorageAccess hand out the file itself; onStart re-prepares the source. */
    private final ActivityResultLauncher<Intent> storageSettings = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> { if (source == null) chooseDatabase(); });
    /**
     * Several documents may be chosen at once, and all of them go to previewGpx together.
     */
    private final ActivityResultLauncher<String[]> gpxPicker = registerForActivityResult(
            new ActivityResultContracts.OpenMultipleDocuments(), this::previewGpx);
    /**
     * startLocation runs whatever the answer was; it checks the grant itself and returns when
     * neither permission was given.
     */
    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), granted -> startLocation());

    /**
     * Builds the list, search and sensor wiring, restores the order and position, then reopens the
     * remembered database or asks for one.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        SystemBarInsets.apply(binding.root);
        setSupportActionBar(binding.toolbar);
        ToolbarStyle.apply(this, binding.toolbar);
        // Only the sort order survives recreation; the database is reopened from preferences
        // below.
        if (state != null) order = state.getString("order", order);
        adapter = new CacheAdapter(this);
        LinearLayoutManager layout = new LinearLayoutManager(this);
        binding.cacheList.setLayoutManager(layout);
        binding.cacheList.setAdapter(adapter);
        // Example: after the first page, loaded is 100, so scrolling until row 80 is the last
        // visible one requests offset 100. The loading flag stops repeat requests while that page
        // is in flight, and complete stops them after a short page.
        binding.cacheList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView view, int dx, int dy) {
                // The next page is fetched while about 20 rows remain below the last visible one.
                if (!loading && !complete && prepared != null && layout.findLastVisibleItemPosition() >= loaded - 20) load(loaded, false);
            }
        });
        binding.search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Typing coalesces into one query 250 ms after the last key.
            @Override public void afterTextChanged(Editable s) { main.removeCallbacks(searchRequery); main.postDelayed(searchRequery, 250); }
        });
        // The status text doubles as a button. With no source it opens the database chooser. After
        // a failure it opens the source again and asks for the first page; that request returns at
        // once when nothing is prepared yet, and adopt queries once the preparation ends.
        binding.empty.setOnClickListener(v -> { if (source == null) chooseDatabase(); else if (failed) { open(source); load(0, false); } });
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Without a rotation-vector sensor no heading is produced, and onResume registers nothing.
        rotation = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // A stored shared position gives row distances and a distance order before the first fix
        // of this session arrives.
        position = SharedPosition.lastForInitialSort(this);
        if (position != null) adapter.setLocation(position);
        quickUserFlag = prefs().getBoolean("quick_userflag_only", false);
        // The hash of the whole filter preference map acts as a change marker; onResume compares a
        // fresh hash with it.
        filterFingerprint = getSharedPreferences(FilterPreferences.PREFS, MODE_PRIVATE).getAll().hashCode();
        // Baseline for the first consume in onResume, so unchanged markings cause neither a
        // requery nor a repaint.
        markingTracker.capture(this);
        // Asked only on a fresh creation and not after recreation; the permission callback then
        // starts location either way.
        if (state == null && !locationGranted())
            locationPermission.launch(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        // The remembered database is reopened without asking.
        String last = prefs().getString("last_source", null);
        // showDatabases stores last_source; document() turns both file: and content URIs back into
        // a document.
        if (last != null) open(document(last)); else chooseDatabase();
    }

    /**
     * CacheDbApplication runs no return check when this screen is the first one resumed after the
     * app comes back, so every later start that is not the return from a screen opened here
     * prepares the source again. A cached, unchanged result changes nothing.
     */
    @Override protected void onStart() {
        super.onStart();
        // The first start skips this because onCreate already opened the source. A start that
        // follows one of this app's own screens skips it too, since childShown was set when that
        // screen was launched.
        if (started && !childShown && source != null) open(source);
        started = true; childShown = false;
        // Runs after started is set, because startLocation returns while started is false.
        startLocation();
    }

    /**
     * Activity.startActivity(Intent) forwards here with null options, so every plain start from
     * this screen passes through and sets childShown for the next onStart.
     */
    @Override public void startActivity(Intent intent, Bundle options) {
        // Only the app's own screens; another app (navigation, a link, the system's settings) returns to a check.
        childShown = intent.getComponent() != null && getPackageName().equals(intent.getComponent().getPackageName());
        super.startActivity(intent, options);
    }

    @Override protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the heading updates only while the screen is
        // in the foreground.
        if (sensors != null && rotation != null) sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        // consume compares against the last captured state and takes the new one; markingsChanged
        // uses the same tracker, so a change already handled there is not handled again here.
        MarkingStateTracker.Change marking = markingTracker.consume(this);
        int filters = getSharedPreferences(FilterPreferences.PREFS, MODE_PRIVATE).getAll().hashCode();
        boolean quick = prefs().getBoolean("quick_userflag_only", false);
        // An edit in a detail screen bumps the revision of the written file.
        long currentRevision = prepared == null ? revision : MapDataIndex.revision(prepared.database());
        // Example: returning from FilterActivity after a change gives a new hash, so the list is
        // queried again without scrolling, and the menu is rebuilt so the filter icon shows its
        // active state.
        boolean requery = filters != filterFingerprint || quick != quickUserFlag || currentRevision != revision
                || marking == MarkingStateTracker.Change.REQUERY;
        if (filters != filterFingerprint || quick != quickUserFlag) invalidateOptionsMenu();
        // Stored after the comparison, so the next resume compares against the values just acted
        // on.
        filterFingerprint = filters; quickUserFlag = quick; revision = currentRevision;
        // A colour-only change repaints the rows already loaded, with no query.
        if (requery) reload(false); else if (marking == MarkingStateTracker.Change.REPAINT) adapter.refreshMarkings();
    }

    @Override protected void onPause() { if (sensors != null) sensors.unregisterListener(this); super.onPause(); }

    /**
     * Updates stop here rather than in onPause, so a dialog or a partly covering screen keeps
     * position updates running.
     */
    @Override protected void onStop() { if (locations != null) locations.removeUpdates(locationListener); super.onStop(); }

    /**
     * The order string is all this screen saves; onCreate reads it back.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("order", order); super.onSaveInstanceState(state); }

    /**
     * Drops pending posts, cancels the running query and interrupts the worker; results posted
     * afterwards check isDestroyed before touching views.
     */
    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); if (query != null) query.cancel(); worker.shutdownNow(); super.onDestroy(); }

    /** Read by CacheDbApplication to find which activities show the database being re-checked. */
    File preparedDatabase() { return prepared == null ? null : prepared.database(); }

    /** CacheDbApplication's return check finished for the selected source. */
    void databasePreparedOnReturn(DocumentFile checked, DatabaseMirror.Result result) {
        // A check for a database that is no longer selected is ignored.
        if (source == null || !checked.getUri().equals(source.getUri())) return;
        failed = false;
        // Only a refreshed result gets the updated note, and adopt then queries again because
        // refreshed is also one of its change reasons.
        adopt(result, result.refreshed() ? getString(R.string.database_updated) : null);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Data items stay disabled until a preparation is adopted; adopt calls
        // invalidateOptionsMenu so they become enabled.
        boolean ready = prepared != null;
        // Items carry their title's string id as item id.
        menu.add(Menu.NONE, R.string.offline_map, Menu.NONE, R.string.offline_map).setIcon(R.drawable.ic_map)
                .setEnabled(ready).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The icon and check state show the current quick filter; selecting the item flips it and
        // rebuilds the menu.
        menu.add(Menu.NONE, R.string.quick_flag_filter, Menu.NONE, R.string.quick_flag_filter)
                .setIcon(quickUserFlag ? R.drawable.ic_flag_active : R.drawable.ic_flag).setCheckable(true)
                .setChecked(quickUserFlag).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The active filter icon appears whenever the stored filter state differs from the
        // default.
        menu.add(Menu.NONE, R.string.filter, Menu.NONE, R.string.filter)
                .setIcon(FilterPreferences.isDefault(FilterPreferences.load(this)) ? R.drawable.ic_filter : R.drawable.ic_filter_active)
                .setEnabled(ready).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.string.sort, Menu.NONE, R.string.sort);
        menu.add(Menu.NONE, R.string.choose_database, Menu.NONE, R.string.choose_database).setIcon(R.drawable.ic_database)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.string.local_logs, Menu.NONE, R.string.local_logs);
        menu.add(Menu.NONE, R.string.import_gpx, Menu.NONE, R.string.import_gpx).setEnabled(ready);
        menu.add(Menu.NONE, R.string.add_cache, Menu.NONE, R.string.add_cache).setEnabled(ready);
        // Offered only while all-files access is missing.
        if (!Environment.isExternalStorageManager()) menu.add(Menu.NONE, R.string.storage_permission, Menu.NONE, R.string.storage_permission);
        menu.add(Menu.NONE, R.string.settings, Menu.NONE, R.string.settings);
        menu.add(Menu.NONE, R.string.about, Menu.NONE, R.string.about);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items selected while prepared is null fall through to the base class instead of reaching
        // databaseIntent, which needs it.
        if (id == R.string.offline_map && prepared != null) startActivity(databaseIntent(MapActivity.class).putExtra("fromCacheList", true));
        else if (id == R.string.quick_flag_filter) {
            // Flipped, saved so onResume compares against the new value, then the first page is
            // queried again from the top.
            quickUserFlag = !quickUserFlag;
            prefs().edit().putBoolean("quick_userflag_only", quickUserFlag).apply();
            invalidateOptionsMenu(); reload(true);
        } else if (id == R.string.filter && prepared != null)
            startActivity(new Intent(this, FilterActivity.class).putExtra("database", prepared.database().getAbsolutePath()));
        else if (id == R.string.sort) chooseOrder();
        else if (id == R.string.choose_database) chooseDatabase();
        else if (id == R.string.local_logs)
            startActivity(prepared == null ? new Intent(this, LocalLogsActivity.class) : databaseIntent(LocalLogsActivity.class));
        else if (id == R.string.storage_permission) openStorageSettings();
        else if (id == R.string.import_gpx && prepared != null) gpxPicker.launch(new String[] {"*/*"});
        else if (id == R.string.add_cache && prepared != null) addCache();
        else if (id == R.string.settings) showSettings();
        else if (id == R.string.about) showAbout();
        else return super.onOptionsItemSelected(item);
        // Every branch except the last reports the item as handled.
        return true;
    }

    /**
     * A row tap opens the detail screen for that cache code, and only once a database is prepared.
     */
    @Override public void open(CacheItem item) {
        if (prepared != null) startActivity(databaseIntent(CacheDetailActivity.class).putExtra("code", item.code()));
    }

    /**
     * A long press on a row; its actions all write to or read from the prepared files, so nothing
     * opens without them.
     */
    @Override public void menu(CacheItem item) {
        if (prepared == null) return;
        // The first action's label follows the row's flag, and any id not matched below is that
        // flag toggle.
        menuDialog(item.name(), new int[] {item.userFlag() ? R.string.remove_flag : R.string.add_flag, R.string.markings,
                R.string.navigate_to_cache, R.string.navigate_compass, R.string.delete_cache}, id -> {
            if (id == R.string.markings) customFields(item);
            else if (id == R.string.navigate_to_cache) navigate(item);
            else if (id == R.string.navigate_compass) showCompass(item);
            else if (id == R.string.delete_cache) delete(item);
            else flag(item);
        });
    }

    @Override public void onSensorChanged(SensorEvent event) {
        // The raw rotation values are turned into a true heading using the display rotation and
        // the current position, which may still be null; the same value turns the row arrows and
        // the compass.
        float heading = Navigation.trueHeadingFromKnown(event.values, getWindowManager().getDefaultDisplay().getRotation(), position);
        adapter.setHeading(heading);
        if (compass != null) compass.setHeading(heading);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * "sourceDatabase" is the GSAK file itself and is set only in direct mode, where the search
     * index is recorded for that file; in copy mode edits go to the copy in "database".
     */
    private Intent databaseIntent(Class<?> target) {
        // prepared must be non-null here; each caller checks it first.
        Intent intent = new Intent(this, target).putExtra("database", prepared.database().getAbsolutePath())
                .putExtra("index", prepared.searchIndex().getAbsolutePath()).putExtra("databaseName", databaseName);
        // In direct mode the source database is the prepared file itself, so both extras carry the
        // same path.
        if (gsakFile() != null) intent.putExtra("sourceDatabase", prepared.database().getAbsolutePath());
        return intent;
    }

    /** The GSAK file that GsakWriter writes in direct mode, else null (the copy is written). */
    private File gsakFile() {
        // Direct mode is recognised when the prepared index is exactly the one DirectDatabase
        // keeps for that database; any other index means a copy, and null is returned so writers
        // target the copy.
        return prepared.searchIndex().equals(DirectDatabase.searchIndexFor(this, prepared.database())) ? prepared.database() : null;
    }

    /** Lists the `<name>/sqlite.db3` databases of the chosen folder, or asks for the folder first. */
    private void chooseDatabase() {
        // Without a stored tree there is nothing to list, so the user is asked to grant one first.
        String root = prefs().getString("root_uri", null);
        if (root == null) { promptFolder(); return; }
        // The tree is listed on the worker because each DocumentFile listing queries the content
        // provider.
        worker.execute(() -> {
            List<Choice> found = new ArrayList<>();
            try {
                DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(root));
                // Only one level is searched: each direct subfolder holding a file named
                // sqlite.db3 becomes a choice, and files at the top or deeper down are not found.
                if (tree != null && tree.canRead()) for (DocumentFile folder : tree.listFiles()) {
                    DocumentFile database = folder.isDirectory() ? folder.findFile("sqlite.db3") : null;
                    if (database != null && database.isFile()) found.add(new Choice(folder.getName(), database));
                }
            } catch (Exception ignored) { /* a revoked grant lists nothing; the user picks the folder again */ }
            // String.valueOf turns a null folder name into text so the sort does not throw; the
            // order ignores case using the root locale.
            found.sort(Comparator.comparing(choice -> String.valueOf(choice.name()).toLowerCase(Locale.ROOT)));
            // Results come back to the main thread because dialogs need it; a destroyed screen
            // shows nothing.
            main.post(() -> { if (!isDestroyed()) showDatabases(found); });
        });
    }

    private void showDatabases(List<Choice> found) {
        if (found.isEmpty()) {
            // The status text changes only when nothing is open, so an open database keeps its
            // list visible behind the dialog.
            if (source == null) status(getString(R.string.no_databases) + "\n" + getString(R.string.no_databases_help), true);
            new AppDialogBuilder(this).setTitle(R.string.no_databases).setMessage(R.string.no_databases_help)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.choose_database_folder_link, (d, w) -> pickFolder()).show();
            return;
        }
        String[] names = found.stream().map(Choice::name).toArray(String[]::new);
        int checked = -1;
        // Pre-checks the database that is open now; -1 checks none, and if several entries match,
        // the last one wins.
        for (int i = 0; i < found.size(); i++) if (source != null && found.get(i).file().getUri().equals(source.getUri())) checked = i;
        new AppDialogBuilder(this).setTitle(R.string.databases)
                .setSingleChoiceItems(choices(names), checked, (d, w) -> {
                    d.dismiss();
                    DocumentFile chosen = found.get(w).file();
                    // Saved before opening, so the next onCreate reopens this choice without
                    // asking.
                    prefs().edit().putString("last_source", chosen.getUri().toString()).apply();
                    open(chosen);
                })
                .setNeutralButton(R.string.database_folder, (d, w) -> pickFolder())
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void promptFolder() {
        status(getString(R.string.database_access_required) + "\n" + getString(R.string.choose_database_folder_link), true);
        AppDialogBuilder dialog = new AppDialogBuilder(this);
        dialog.setTitle(R.string.choose_database).setMessage(R.string.database_access_required)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.grant_access, (d, w) -> pickFolder());
        // The settings shortcut appears only while all-files access is missing.
        if (!Environment.isExternalStorageManager()) dialog.setNeutralButton(R.string.storage_permission, (d, w) -> openStorageSettings());
        dialog.show();
    }

    private void pickFolder() {
        String root = prefs().getString("root_uri", null);
        // The picker starts at the tree granted before, or at the system default when none is
        // stored.
        folderPicker.launch(root == null ? null : Uri.parse(root));
    }

    private void openStorageSettings() {
        // When the settings screen closes, the launcher callback lists the databases if none is
        // selected yet.
        storageSettings.launch(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())));
    }

    /** Single-choice rows drawn with the app's dialog_single_choice layout. */
    private ListAdapter choices(String[] names) {
        // Each row reuses the recycled view's binding when one is given, and inflates a new row
        // otherwise.
        return new ArrayAdapter<>(this, R.layout.dialog_single_choice, names) {
            @Override public View getView(int index, View reuse, ViewGroup parent) {
                DialogSingleChoiceBinding row = reuse == null
                        ? DialogSingleChoiceBinding.inflate(getLayoutInflater(), parent, false) : DialogSingleChoiceBinding.bind(reuse);
                row.text1.setText(names[index]);
                return row.getRoot();
            }
        };
    }

    private void chooseOrder() {
        String[] names = new String[ORDER_LABELS.length];
        for (int i = 0; i < names.length; i++) names[i] = getString(ORDER_LABELS[i]);
        new AppDialogBuilder(this).setTitle(R.string.sort)
                .setSingleChoiceItems(choices(names), List.of(ORDERS).indexOf(order), (d, w) -> { d.dismiss(); order = ORDERS[w]; reload(true); })
                .show();
    }

    /**
     * A known result (the recorded index, or the last verified copy) shows the list at once; the
     * foreground job then checks the source and adopts whatever it returns.
     */
    private void open(DocumentFile document) {
        // Numbers this open. Example: opening A takes 1 and opening B takes 2, so when A's result
        // arrives, 1 differs from 2 and onPrepared drops it.
        int task = ++openGeneration;
        // Switching to another document clears the list and prepared so the old files are not
        // queried; reopening the same document keeps its list on screen while it is checked.
        if (source == null || !document.getUri().equals(source.getUri())) {
            prepared = null; loaded = 0; adapter.submit(List.of()); binding.toolbar.setSubtitle(null); invalidateOptionsMenu();
        }
        source = document; databaseName = name(document.getUri()); setTitle(databaseName);
        failed = false; preparing = true;
        DatabaseMirror.Result known = DirectDatabase.cached(this, document);
        // The preparing text appears only when nothing can be shown yet; otherwise the list stays
        // and the status says it is being checked.
        status(getString(known == null && prepared == null ? R.string.preparing_database : R.string.database_checking), true);
        // A cached result is adopted at once, which queries the list before the check finishes.
        if (known != null) adopt(known, null);
        // An array, so the rebuild callback on the preparation thread can set the flag that
        // onPrepared reads after prepare returns.
        boolean[] rebuilt = {false};
        DatabasePreparation.get(this).foreground(document, cancellation -> {
            try {
                // The runnable runs when the search index must be rebuilt; its status update is
                // posted and applies only while this open is still the latest.
                DatabaseMirror.Result result = DirectDatabase.prepare(this, document, () -> {
                    rebuilt[0] = true;
                    main.post(() -> { if (task == openGeneration) status(getString(R.string.database_index_updating), true); });
                }, cancellation);
                // Posted with this open's number, so a newer open makes onPrepared ignore it.
                main.post(() -> onPrepared(task, document, result, rebuilt[0]));
            } catch (Exception e) {
                // A failure is shown only for the latest open; it clears preparing so fail can put
                // its message up.
                main.post(() -> { if (task == openGeneration && !isDestroyed()) { preparing = false; fail(e); } });
            }
        });
    }

    private void onPrepared(int task, DocumentFile document, DatabaseMirror.Result result, boolean rebuilt) {
        // Results of an earlier open, or arriving after destruction, are dropped.
        if (task != openGeneration || isDestroyed()) return;
        preparing = false;
        String text = null;
        if (rebuilt) {
            // A note appears only when the index was rebuilt: "updated" when the content changed,
            // and "ready" otherwise.
            text = getString(result.refreshed() ? R.string.database_updated : R.string.database_ready);
            // The rebuild record is DirectDatabase's, so it describes this result only in direct mode.
            if (result.searchIndex().equals(DirectDatabase.searchIndexFor(this, result.database()))) text += "\n" + lastRebuild();
        }
        adopt(result, text);
        // Warming up starts only after adoption and gets the stored tree URI, which may be null.
        DatabasePreparation.get(this).warmup(prefs().getString("root_uri", null), document);
    }

    /** Takes new files; the list is queried again when they, or their content, changed. */
    private void adopt(DatabaseMirror.Result result, String text) {
        // Example: the same files and an unrefreshed result only settle, keeping the list as it
        // is; a new database, a new index or refreshed content reads the revision and queries the
        // first page. A first adoption, with prepared still null, always queries.
        boolean changed = prepared == null || result.refreshed() || !result.database().equals(prepared.database())
                || !result.searchIndex().equals(prepared.searchIndex());
        prepared = result; note = text;
        if (!changed) { settle(); return; }
        // Baseline for onResume's revision comparison.
        revision = MapDataIndex.revision(result.database());
        invalidateOptionsMenu();
        reload(false);
    }

    private String lastRebuild() {
        String when = DirectDatabase.lastRebuildSummary(this);
        // An empty summary means no rebuild was recorded, and no line is added.
        if (when.isEmpty()) return "";
        // DirectDatabase records its reasons as fixed Danish codes.
        int reason = switch (getSharedPreferences("direct_databases", MODE_PRIVATE).getString("last_rebuild_reason", "")) {
            case "nyt indeks" -> R.string.database_rebuild_new;
            case "filens identitet ændret" -> R.string.database_rebuild_identity;
            case "filstørrelse ændret" -> R.string.database_rebuild_size;
            case "filens ændringstid ændret" -> R.string.database_rebuild_modified;
            case "ukendt filændring" -> R.string.database_rebuild_unknown_change;
            case "indeks mangler eller er ugyldigt" -> R.string.database_rebuild_invalid;
            default -> R.string.database_rebuild_unknown;
        };
        // The summary combines when the rebuild happened with the reason's text.
        return getString(R.string.database_last_rebuild, getString(R.string.database_rebuild_summary, when, getString(reason)));
    }

    private void fail(Exception e) {
        failed = true;
        // An exception without a message is shown by its class name.
        String detail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        status(getString(R.string.database_failure_detail, detail) + "\n" + getString(R.string.database_retry_tap), true);
    }

    /**
     * Always the first page; top says whether the list scrolls back to row 0.
     */
    private void reload(boolean top) { load(0, top); }

    /** Offset 0 starts a new query and drops any page still loading; other offsets append. */
    private void load(int offset, boolean top) {
        if (prepared == null) return;
        // Bumping listGeneration makes any page still being fetched discard itself on arrival, and
        // cancelling the signal lets the database stop that query early.
        if (offset == 0) { listGeneration++; if (query != null) query.cancel(); }
        int task = listGeneration;
        // Later pages also get a fresh signal and replace query, so a new first page cancels only
        // the most recent request.
        CancellationSignal signal = query = new CancellationSignal();
        // Files, search text, filter, rules, quick flag, order and position are copied into locals
        // on the main thread, so changes made while the worker runs do not mix into this page.
        DatabaseMirror.Result files = prepared;
        String text = binding.search.getText() == null ? "" : binding.search.getText().toString().trim();
        FilterPreferences.State filter = FilterPreferences.load(this);
        List<MarkingPreferences.Rule> rules = MarkingPreferences.rules(this);
        boolean quick = quickUserFlag; String sort = order; Location at = position;
        loading = true;
        // The loading text shows only for an empty list with no preparation or failure message on
        // screen.
        if (offset == 0 && adapter.getItemCount() == 0 && !preparing && !failed) status(getString(R.string.database_loading), true);
        worker.execute(() -> {
            // Each page opens and closes its own database connection.
            try (GsakDatabase database = new GsakDatabase(files.database())) {
                GsakDatabase.Page page = database.listCaches(files.searchIndex(), text, filter, quick, sort,
                        at == null ? null : at.getLatitude(), at == null ? null : at.getLongitude(), PAGE, offset, rules, signal);
                main.post(() -> {
                    if (task != listGeneration || isDestroyed()) return;
                    // Example: offset 100 returning 37 rows gives loaded 137 and complete true, so
                    // scrolling asks for nothing more; a full page of 100 leaves complete false.
                    loading = false; complete = page.caches().size() < PAGE; loaded = offset + page.caches().size();
                    // Appended pages leave the subtitle, the scroll position and the status alone.
                    if (offset > 0) { adapter.append(page.caches()); return; }
                    // sortedFrom records the position this page was sorted with, and located uses
                    // a null value to redo a distance order once a fix arrives.
                    adapter.submit(page.caches()); sortedFrom = at;
                    if (top) binding.cacheList.scrollToPosition(0);
                    binding.toolbar.setSubtitle(count(total = page.total()));
                    settle();
                });
            } catch (Exception e) {
                // A cancelled query was replaced on purpose, so no failure is shown for it.
                if (!signal.isCanceled()) main.post(() -> { if (task == listGeneration && !isDestroyed()) { loading = false; fail(e); } });
            }
        });
    }

    /**
     * Exactly one cache gets its own string; every other count, zero included, uses the counted
     * form.
     */
    private String count(int caches) { return caches == 1 ? getString(R.string.cache_count_one) : getString(R.string.cache_count, caches); }

    /** Once nothing is in progress: the pending note for a few seconds, then the idle text. */
    private void settle() {
        // While preparing or after a failure, the status keeps that message.
        if (preparing || failed) return;
        // A note is temporary and goes after five seconds; without one the idle text stays.
        if (note != null) { status(note, false); note = null; } else status(idleText(), true);
    }

    /** An empty list still says how many caches it holds. */
    private String idleText() { return prepared != null && !loading && adapter.getItemCount() == 0 ? count(0) : null; }

    private void status(String text, boolean lasting) {
        // Removing the pending hide first keeps an older timer from clearing a newer message.
        main.removeCallbacks(hideStatus);
        binding.empty.setText(text);
        // A null text hides the view, which lets the list show through.
        binding.empty.setVisibility(text == null ? View.GONE : View.VISIBLE);
        // Only temporary messages get a timer, of 5000 ms.
        if (!lasting && text != null) main.postDelayed(hideStatus, 5000);
    }

    private boolean locationGranted() {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocation() {
        // started is false until the first onStart, so an early permission answer does not
        // register updates before the screen is visible; onStart calls this again.
        if (locations == null || !locationGranted() || !started) return;
        // Each enabled provider reports at most every 2000 ms or 5 m; a SecurityException, for a
        // grant taken away in between, is ignored.
        try { for (String provider : locations.getProviders(true)) locations.requestLocationUpdates(provider, 2000, 5, locationListener); }
        catch (SecurityException ignored) { }
        // The best known shared fix is applied at once instead of waiting for a provider.
        Location best = SharedPosition.best(this);
        if (best != null) located(best);
    }

    private void located(Location value) {
        position = value;
        // Passed to SharedPosition so other screens start from it.
        SharedPosition.accept(this, value);
        adapter.setLocation(value);
        if (compass != null) compass.setLocation(value);
        // A distance order made without any position is redone with the first one.
        if ("DISTANCE".equals(order) && sortedFrom == null && prepared != null) reload(true);
    }

    /** Writes run on the list's worker, so a later page or query reads them. */
    private void write(Runnable change, Runnable done) {
        // The same single-thread worker runs queries, so a write finishes before any query
        // submitted after it starts.
        worker.execute(() -> {
            try {
                change.run();
                main.post(() -> { if (!isDestroyed()) done.run(); });
            } catch (Exception e) {
                // Any write failure gives one general alert, and done does not run.
                main.post(() -> { if (!isDestroyed()) alert(getString(R.string.write_failed)); });
            }
        });
    }

    private void flag(CacheItem item) {
        // gsak is null in copy mode, and then the writer changes only the copy.
        File gsak = gsakFile(), local = prepared.database();
        // The row is replaced in place with the toggled flag instead of querying again.
        write(() -> GsakWriter.setUserFlag(gsak, local, item.code(), !item.userFlag()), () -> adapter.update(item.withUserFlag(!item.userFlag())));
    }

    private void delete(CacheItem item) {
        new AppDialogBuilder(this).setTitle(R.string.delete_cache).setMessage(R.string.delete_cache_confirm)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete, (d, w) -> {
                    // The files are captured when the user confirms, not when the dialog opens.
                    File gsak = gsakFile(), local = prepared.database(), index = prepared.searchIndex();
                    write(() -> GsakWriter.deleteCache(gsak, local, index, item.code()), () -> {
                        // The row goes without a new query; paging and the count follow it.
                        adapter.remove(item.code()); loaded--;
                        // total drops before it is shown; loaded dropped above so the next page
                        // offset matches the rows left.
                        binding.toolbar.setSubtitle(count(--total));
                        status(getString(R.string.cache_deleted), false);
                    });
                }).show();
    }

    /** The database's yes/no custom fields for the cache; a change requeries, since it may change the marking. */
    private void customFields(CacheItem item) {
        File gsak = gsakFile(), local = prepared.database();
        worker.execute(() -> {
            List<GsakDatabase.CustomBooleanField> read = List.of();
            // A failed read counts as no fields, which ends in the "no fields" alert.
            try (GsakDatabase database = new GsakDatabase(local)) { read = database.customBooleanFields(item.code()); } catch (Exception ignored) { }
            List<GsakDatabase.CustomBooleanField> fields = read;
            main.post(() -> {
                if (isDestroyed()) return;
                if (fields.isEmpty()) { alert(getString(R.string.no_boolean_custom_fields)); return; }
                String[] names = new String[fields.size()];
                boolean[] checked = new boolean[names.length];
                // Titles and starting states come from the same field list, so index i refers to
                // one field in names, checked and fields.
                for (int i = 0; i < names.length; i++) { names[i] = fields.get(i).field().name(); checked[i] = fields.get(i).checked(); }
                new AppDialogBuilder(this).setTitle(R.string.markings).setMultiChoiceItems(names, checked, (d, i, on) -> checked[i] = on)
                        .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, (d, w) -> {
                            Map<String, Boolean> changes = new HashMap<>();
                            // Only fields whose box now differs from the stored value are written;
                            // saving without a change writes an empty map.
                            for (int i = 0; i < names.length; i++) if (checked[i] != fields.get(i).checked()) changes.put(names[i], checked[i]);
                            // Queried again afterwards, because marking rules may depend on these
                            // fields.
                            write(() -> GsakWriter.setCustomBooleans(gsak, local, item.code(), changes), () -> reload(false));
                        }).show();
            });
        });
    }

    private void navigate(CacheItem item) {
        // The coordinates serve as the geo: location and, followed by the name in parentheses, as
        // the labelled query.
        String at = item.latitude() + "," + item.longitude();
        // With no app for geo: URIs, an alert is shown instead.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + at + "?q=" + Uri.encode(at + "(" + item.name() + ")")))); }
        catch (ActivityNotFoundException e) { alert(getString(R.string.navigation_app_missing)); }
    }

    private void showCompass(CacheItem item) {
        CompassView view = new CompassView(this, null);
        view.setTarget(item.latitude(), item.longitude(), item.name());
        view.setLocation(position);
        FrameLayout box = new FrameLayout(this);
        // The compass gets a fixed height of 440 dp inside a full-width frame.
        box.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(440)));
        // While the field holds this view, located and onSensorChanged feed it; the dismiss
        // listener clears it only if no newer compass replaced it.
        compass = view;
        new AppDialogBuilder(this).setTitle(R.string.compass).setView(box).setPositiveButton(R.string.ok, null)
                .setOnDismissListener(d -> { if (compass == view) compass = null; }).show();
    }

    /** Each file is read twice (caches, then waypoints), so it must be a document that opens again: one on the device. */
    private InputStream gpx(Uri uri) throws IOException {
        InputStream in = null;
        // Open failures end in the same error as a null stream.
        try { in = getContentResolver().openInputStream(uri); } catch (IOException | SecurityException ignored) { }
        // AppError.io carries the message's string resource, so gpxFailed shows that text.
        if (in == null) throw AppError.io(R.string.gpx_requires_local_file);
        return in;
    }

    private void previewGpx(List<Uri> uris) {
        // An empty selection, or no prepared database, does nothing.
        if (uris == null || uris.isEmpty() || prepared == null) return;
        for (Uri uri : uris) {
            DocumentFile file = DocumentFile.fromSingleUri(this, uri);
            String name = file == null ? null : file.getName();
            // Each file's name must end in .gpx, in any case; the first that does not stops the
            // whole selection before anything is read.
            if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".gpx")) { alert(getString(R.string.gpx_wrong_extension)); return; }
        }
        // Stays until settle replaces it when the preview finishes.
        status(getString(R.string.gpx_reading), true);
        worker.execute(() -> {
            // counts[0] caches, counts[1] waypoints, counts[2] invalid entries, summed over all
            // files.
            int[] counts = new int[3];
            Exception failure = null;
            for (Uri uri : uris) {
                try (InputStream in = gpx(uri)) {
                    GpxImporter.Preview preview = GpxImporter.preview(in);
                    counts[0] += preview.caches(); counts[1] += preview.waypoints(); counts[2] += preview.invalid();
                } catch (Exception e) { failure = e; break; }
            }
            // An effectively final copy for the posted lambda.
            Exception error = failure;
            main.post(() -> {
                if (isDestroyed()) return;
                // settle clears the "reading" status before any dialog appears.
                settle();
                // A failure in any file stops the preview and reports only that error; no caches
                // at all gives its own alert instead of an import offer.
                if (error != null) gpxFailed(error);
                else if (counts[0] == 0) alert(getString(R.string.gpx_no_caches));
                else new AppDialogBuilder(this).setTitle(R.string.import_gpx).setMessage(uris.size() == 1
                                ? getString(R.string.gpx_preview, counts[0], counts[1], counts[2])
                                : getString(R.string.gpx_preview_multiple, uris.size(), counts[0], counts[1], counts[2]))
                        .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.import_cache, (d, w) -> importGpx(uris)).show();
            });
        });
    }

    /** Into the open database: the GSAK file in direct mode, else the copy. */
    private void importGpx(List<Uri> uris) {
        // The files and the direct-mode target are captured on the main thread before the worker
        // starts.
        DatabaseMirror.Result files = prepared;
        File gsak = gsakFile();
        status(getString(R.string.gpx_importing), true);
        worker.execute(() -> {
            // sum[0] found, sum[1] imported, sum[2] already present, sum[3] waypoints, sum[4]
            // invalid.
            int[] sum = new int[5];
            Exception failure = null;
            // Files imported before a failing one stay imported; the loop stops at that file, and
            // the direct-mode note below still runs.
            for (Uri uri : uris) {
                // Two streams per file, one for each of the importer's passes.
                try (InputStream caches = gpx(uri); InputStream waypoints = gpx(uri)) {
                    GpxImporter.Result r = GpxImporter.importInto(files.database(), files.searchIndex(), caches, waypoints);
                    sum[0] += r.found(); sum[1] += r.imported(); sum[2] += r.existing(); sum[3] += r.waypoints(); sum[4] += r.invalid();
                } catch (Exception e) { failure = e; break; }
            }
            // As GsakWriter does: the written file keeps its search index.
            if (gsak != null) DirectDatabase.noteLocalWrite(this, gsak);
            Exception error = failure;
            main.post(() -> {
                if (isDestroyed()) return;
                // The list is queried again even after a failure, since earlier files may already
                // have been written.
                reload(false);
                if (error != null) gpxFailed(error);
                else alert(uris.size() == 1 ? getString(R.string.gpx_result, sum[0], sum[1], sum[2], sum[3], sum[4])
                        : getString(R.string.gpx_result_multiple, uris.size(), sum[0], sum[1], sum[2], sum[3], sum[4]));
            });
        });
    }

    private void gpxFailed(Exception e) {
        new AppDialogBuilder(this).setTitle(R.string.gpx_failed).setMessage(getString(R.string.gpx_failed_detail,
                e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())).setPositiveButton(R.string.ok, null).show();
    }

    private void addCache() {
        EditText code = new ClearableEditText(this);
        code.setSingleLine(true);
        LinearLayout fields = UiTheme.dialogFields(this);
        fields.addView(UiTheme.field(code));
        code.setHint(R.string.cache_code_sample);
        AlertDialog dialog = new AppDialogBuilder(this).setTitle(R.string.add_cache).setView(fields)
                .setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.geocaching_logout, (d, w) -> {
                    prefs().edit().remove("geocaching_session").apply();
                    status(getString(R.string.geocaching_logout_done), false);
                }).setPositiveButton(R.string.import_cache, null).create();
        // The positive button's listener is set after showing, so an empty code keeps the dialog
        // open with an error, which the dialog's own click handling would not do.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Trimmed and upper-cased in the root locale: " abc " becomes "ABC".
            String value = code.getText().toString().trim().toUpperCase(Locale.ROOT);
            if (value.isEmpty()) { code.setError(getString(R.string.values_required)); return; }
            dialog.dismiss();
            importCache(value);
        }));
        dialog.show();
    }

    private void importCache(String code) {
        DatabaseMirror.Result files = prepared;
        File gsak = gsakFile();
        status(getString(R.string.importing_cache), true);
        worker.execute(() -> {
            try {
                // The network fetch and the write both run on the worker; gsak is null in copy
                // mode, and then the copy is written.
                GsakWriter.importCache(gsak, files.database(), files.searchIndex(), code, geocache(code));
                // The note appears through settle once the requery finishes.
                main.post(() -> { if (!isDestroyed()) { note = getString(R.string.import_done); reload(false); } });
            } catch (Exception e) {
                // An unknown code answers 404, which HttpURLConnection throws as FileNotFoundException.
                main.post(() -> { if (!isDestroyed()) { settle(); alert(getString(e instanceof FileNotFoundException ? R.string.cache_not_found : R.string.import_failed)); } });
            }
        });
    }

    /**
     * One GET to the service; an unknown code answers 404, which throws. The session cookie the
     * service sets is sent back until "sign out" forgets it.
     */
    private JSONObject geocache(String code) throws Exception {
        // The code is encoded as one path segment of the lookup URL.
        HttpURLConnection c = (HttpURLConnection) new URL(GEOCACHE_URL + Uri.encode(code)).openConnection();
        // Times out after 20 s to connect and 30 s to read.
        c.setConnectTimeout(20000); c.setReadTimeout(30000); c.setRequestProperty("User-Agent", "CacheDB");
        String session = prefs().getString("geocaching_session", null);
        // The stored session, if any, goes back as the Cookie header.
        if (session != null) c.setRequestProperty("Cookie", session);
        // getInputStream throws for error statuses, and finally disconnects in every case.
        try (InputStream in = c.getInputStream()) {
            String cookie = c.getHeaderField("Set-Cookie");
            // Only the part before the first ';' is kept: "s=abc; Path=/" is stored as "s=abc".
            if (cookie != null) prefs().edit().putString("geocaching_session", cookie.split(";", 2)[0]).apply();
            // The body is decoded as UTF-8; text that is not a JSON object makes the constructor
            // throw, and importCache reports a failed import.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally { c.disconnect(); }
    }

    private void showSettings() {
        LinearLayout content = UiTheme.dialogFields(this);
        // The box starts from the stored value and saves each change at once, with no OK needed.
        CheckBox keep = check(getString(R.string.display_two_lines, getString(R.string.keep_screen_on), getString(R.string.keep_screen_on_summary)),
                prefs().getBoolean("keep_screen_on", false));
        // CacheDbApplication reads it on every resume.
        keep.setOnCheckedChangeListener((v, on) -> prefs().edit().putBoolean("keep_screen_on", on).apply());
        content.addView(keep);
        AlertDialog dialog = new AppDialogBuilder(this).setTitle(R.string.settings).setView(UiTheme.scroll(content))
                .setPositiveButton(R.string.ok, null).create();
        String[] languages = {getString(R.string.language_automatic), getString(R.string.language_danish), getString(R.string.language_english)};
        // languages lists its titles in the order of AppLanguage.TAGS. An unknown current tag
        // gives -1, shown as the first title, and the chooser then checks nothing.
        int language = List.of(AppLanguage.TAGS).indexOf(AppLanguage.current(this));
        row(content, getString(R.string.language), languages[Math.max(0, language)], 0, () -> new AppDialogBuilder(this).setTitle(R.string.language)
                .setSingleChoiceItems(choices(languages), language, (d, w) -> { d.dismiss(); dialog.dismiss(); AppLanguage.set(this, AppLanguage.TAGS[w]); }).show());
        row(content, getString(R.string.markings), getString(R.string.markings_summary), 0, this::showMarkings);
        row(content, getString(R.string.choose_poi), getString(R.string.poi_help), 0, () -> startActivity(new Intent(this, PoiSettingsActivity.class)));
        heading(content, R.string.map_settings);
        // The summary shows how many maps are selected out of those available, with a plural form
        // chosen by the available count.
        int available = MapSelection.availableCount(this);
        row(content, getString(R.string.active_maps), getResources().getQuantityString(R.plurals.selected_maps, available, MapSelection.selected(this).size(), available), 0,
                () -> { if (prepared != null) { dialog.dismiss(); startActivity(databaseIntent(MapActivity.class).putExtra("fromCacheList", true).putExtra("chooseMap", true)); } });
        row(content, getString(R.string.download_mapsforge), getString(R.string.download_mapsforge_summary), 0,
                () -> startActivity(new Intent(this, MapDownloadActivity.class)));
        row(content, getString(R.string.update_maps), null, 0, this::updateMaps);
        dialog.show();
    }

    /**
     * The map-update check, run now whatever the weekly stamp or a postponement says; updates found are offered as
     * the weekly prompt offers them, and maps that could not be checked are named instead of "up to date".
     */
    private void updateMaps() {
        // Runs on its own thread rather than the list worker, so a network check does not hold up
        // list queries.
        new Thread(() -> {
            MapUpdateChecker.Batch found = null;
            Exception failure = null;
            // The current time is passed in, and the check runs regardless of any stored schedule.
            try { found = MapUpdateChecker.checkNow(getApplicationContext(), System.currentTimeMillis()); } catch (Exception e) { failure = e; }
            MapUpdateChecker.Batch batch = found;
            Exception error = failure;
            main.post(() -> {
                if (isDestroyed()) return;
                // The exception's message is shown as it is.
                if (error != null) { alert(error.getMessage()); return; }
                // A null batch means nothing to update.
                if (batch == null) {
                    new AppDialogBuilder(this).setTitle(R.string.map_up_to_date_title).setMessage(R.string.map_up_to_date_message)
                            .setPositiveButton(R.string.ok, null).show();
                    return;
                }
                AppDialogBuilder dialog = new AppDialogBuilder(this);
                // AppNoticeCoordinator fills the dialog with the same offer as the scheduled
                // prompt.
                AppNoticeCoordinator.maps(dialog, this, batch);
                dialog.show();
            });
        }).start();
    }

    /** The rule editor offers the open database's custom fields, read on the worker. */
    private void showMarkings() {
        DatabaseMirror.Result files = prepared;
        worker.execute(() -> {
            List<GsakDatabase.CustomRuleField> read = List.of();
            // No prepared database, or a failed read, gives an empty list; editRule then refuses
            // to add or edit rules.
            if (files != null) try (GsakDatabase database = new GsakDatabase(files.database())) { read = database.customRuleFields(); } catch (Exception ignored) { }
            List<GsakDatabase.CustomRuleField> fields = read;
            main.post(() -> { if (!isDestroyed()) showMarkings(fields); });
        });
    }

    private void showMarkings(List<GsakDatabase.CustomRuleField> fields) {
        // A working copy of the rules; moves, edits and deletions change it and are saved through
        // saveRules each time.
        List<MarkingPreferences.Rule> rules = new ArrayList<>(MarkingPreferences.rules(this));
        LinearLayout content = UiTheme.dialogFields(this);
        // An array so the renderer can pass itself to the row actions, which redraw the whole
        // dialog after a change.
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            content.removeAllViews();
            heading(content, R.string.standard_markings);
            for (int i = 0; i < STANDARD_MARKINGS.length; i++) {
                String key = STANDARD_MARKINGS[i];
                // Each standard row opens the picker with the current colour; saving stores it,
                // tells the list and redraws.
                row(content, getString(STANDARD_LABELS[i]), null, MarkingPreferences.color(this, key), () -> chooseColor(MarkingPreferences.color(this, key), color -> {
                    MarkingPreferences.setColor(this, key, color); markingsChanged(); render[0].run();
                }));
            }
            heading(content, R.string.custom_rules);
            for (int i = 0; i < rules.size(); i++) {
                int at = i;
                MarkingPreferences.Rule rule = rules.get(i);
                // Inactive rules carry a second line; each row opens that rule's action menu.
                row(content, MarkingPreferences.ruleDescription(this, rule, fields), rule.enabled() ? null : getString(R.string.inactive), rule.color(),
                        () -> ruleMenu(rules, at, fields, render[0]));
            }
            // Index -1 tells editRule to add a new rule.
            row(content, getString(R.string.add_custom_rule), null, 0, () -> editRule(rules, -1, fields, render[0]));
            TextView priority = new TextView(this);
            priority.setText(R.string.list_marking_priority);
            UiTheme.secondaryLine(priority);
            content.addView(priority);
        };
        render[0].run();
        // Restoring the default colours asks first, then resets them and notifies the list.
        new AppDialogBuilder(this).setTitle(R.string.markings).setView(UiTheme.scroll(content)).setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.restore_default_colors, (d, w) -> new AppDialogBuilder(this).setMessage(R.string.restore_colors_confirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.restore, (d2, w2) -> { MarkingPreferences.resetColors(this); markingsChanged(); }).show())
                .show();
    }

    private void ruleMenu(List<MarkingPreferences.Rule> rules, int at, List<GsakDatabase.CustomRuleField> fields, Runnable render) {
        menuDialog(MarkingPreferences.ruleDescription(this, rules.get(at), fields),
                new int[] {R.string.edit_custom_rule, R.string.move_up, R.string.move_down, R.string.delete}, id -> {
            if (id == R.string.edit_custom_rule) { editRule(rules, at, fields, render); return; }
            // Example: at 0 with "move up" gives -1, and at the last index "move down" gives
            // size(); both return without saving. Delete ignores this value.
            int to = at + (id == R.string.move_up ? -1 : 1);
            if (id == R.string.delete) rules.remove(at);
            else if (to < 0 || to >= rules.size()) return;
            else Collections.swap(rules, at, to);
            // Saved at once, and the dialog is rebuilt so the new order shows.
            saveRules(rules); render.run();
        });
    }

    /** A rule on one custom field: its values (any of them matches), colour, quick filter and whether it is active. */
    private void editRule(List<MarkingPreferences.Rule> rules, int at, List<GsakDatabase.CustomRuleField> fields, Runnable render) {
        // Rules need a custom field, so with none the editor does not open.
        if (fields.isEmpty()) { alert(getString(R.string.no_custom_fields)); return; }
        // A new rule starts on the first field with empty values and enabled; an existing rule is
        // edited from its stored values.
        MarkingPreferences.Rule rule = at < 0 ? new MarkingPreferences.Rule(fields.get(0).name(), "", Color.rgb(100, 70, 125), true) : rules.get(at);
        String[] names = fields.stream().map(GsakDatabase.CustomRuleField::name).toArray(String[]::new);
        Spinner field = new Spinner(this);
        field.setAdapter(new ArrayAdapter<>(this, R.layout.dialog_item, names));
        // A case-insensitive match selects the stored field; no match leaves the first one.
        for (int i = 0; i < names.length; i++) if (names[i].equalsIgnoreCase(rule.field())) field.setSelection(i);
        EditText values = new ClearableEditText(this);
        values.setHint(R.string.custom_values);
        values.setSingleLine(true);
        values.setText(rule.values());
        CheckBox quick = check(getString(R.string.include_in_quick_filter), rule.quickFilter()), active = check(getString(R.string.active), rule.enabled());
        int[] color = {rule.color()};
        LinearLayout content = UiTheme.dialogFields(this);
        heading(content, R.string.custom_field);
        content.addView(field);
        content.addView(UiTheme.field(values));
        // The row gets an empty action because its click listener is replaced below to update the
        // swatch in place.
        TextView swatch = row(content, getString(R.string.choose_color), null, color[0], () -> { });
        swatch.setOnClickListener(v -> chooseColor(color[0], chosen -> { color[0] = chosen; ((ColorDrawable) swatch.getCompoundDrawablesRelative()[0]).setColor(chosen); }));
        content.addView(quick);
        content.addView(active);
        AlertDialog dialog = new AppDialogBuilder(this).setTitle(at < 0 ? R.string.add_custom_rule : R.string.edit_custom_rule)
                .setView(UiTheme.scroll(content)).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = values.getText().toString().trim();
            // At least one term must be parsed from the values text; otherwise the dialog stays
            // open with an error.
            if (MarkingPreferences.terms(text).isEmpty()) { values.setError(getString(R.string.values_required)); return; }
            // The spinner position indexes names, which was built in the same order as fields.
            MarkingPreferences.Rule edited = new MarkingPreferences.Rule(names[field.getSelectedItemPosition()], text, color[0], active.isChecked(), quick.isChecked());
            // A new rule is appended; an edited one keeps its place, and so its priority.
            if (at < 0) rules.add(edited); else rules.set(at, edited);
            saveRules(rules); render.run();
            dialog.dismiss();
        }));
        dialog.show();
    }

    /** The picker and its hex field move together; the hex field is what is saved. */
    private void chooseColor(int current, IntConsumer chosen) {
        MarkingColorPickerView picker = new MarkingColorPickerView(this, current);
        EditText hex = new ClearableEditText(this);
        hex.setHint(R.string.color_hex);
        hex.setSingleLine(true);
        hex.setText(MarkingPreferences.hex(current));
        // Moving the picker rewrites the hex text, and only that text is parsed on save.
        picker.setOnColorChangedListener(color -> hex.setText(MarkingPreferences.hex(color)));
        LinearLayout content = UiTheme.dialogFields(this);
        content.addView(picker);
        content.addView(UiTheme.field(hex));
        AlertDialog dialog = new AppDialogBuilder(this).setTitle(R.string.choose_color).setView(UiTheme.scroll(content))
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int color;
            // An unparsable value shows an error and keeps the dialog open; chosen runs only with
            // a parsed colour.
            try { color = MarkingPreferences.parseColor(hex.getText().toString().trim()); }
            catch (IllegalArgumentException e) { hex.setError(getString(R.string.invalid_color)); return; }
            dialog.dismiss();
            chosen.accept(color);
        }));
        dialog.show();
    }

    /**
     * Every rule change is saved and then checked for its effect on the list.
     */
    private void saveRules(List<MarkingPreferences.Rule> rules) { MarkingPreferences.saveRules(this, rules); markingsChanged(); }

    /** As onResume: a new rule structure requeries, a new colour repaints. */
    private void markingsChanged() {
        MarkingStateTracker.Change change = markingTracker.consume(this);
        // Calling consume here moves the tracker's snapshot, so onResume does not handle the same
        // change again.
        if (change == MarkingStateTracker.Change.REQUERY) reload(false);
        else if (change == MarkingStateTracker.Change.REPAINT) adapter.refreshMarkings();
    }

    private void showAbout() {
        // Zero when no export has been recorded.
        long exported = getSharedPreferences("export_statistics", MODE_PRIVATE).getLong("total_exported_logs", 0);
        String text = String.join("\n\n", getString(R.string.about_version, BuildConfig.VERSION_NAME), getString(R.string.about_exported_logs, exported),
                String.join("\n", getString(R.string.about_credits), getString(R.string.about_groundspeak_credit), getString(R.string.about_geocaching_assets)),
                String.join("\n", getString(R.string.about_mapsforge_section), getString(R.string.about_mapsforge_credit), getString(R.string.about_mapsforge_license)),
                String.join("\n", getString(R.string.about_osm_section), getString(R.string.about_osm_credit), getString(R.string.about_osm_license)),
                String.join("\n", getString(R.string.about_contact), getString(R.string.display_label_value, getString(R.string.about_contact_email), CONTACT_MAIL),
                        getString(R.string.display_label_value, getString(R.string.about_contact_website), CONTACT_WEB)),
                getString(R.string.about_coffee_description));
        new AppDialogBuilder(this).setTitle(R.string.about).setMessage(text).setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.about_coffee_link, (d, w) -> view(Uri.parse(CoffeeReminder.URL)))
                .setNegativeButton(R.string.contact_mail, (d, w) -> view(Uri.parse("mailto:" + CONTACT_MAIL))).show();
    }

    private void view(Uri uri) {
        // With no app for the URI, an alert is shown instead.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException e) { alert(getString(R.string.link_open_failed)); }
    }

    /**
     * Converts density-independent pixels to pixels through UiTheme.
     */
    private int dp(int value) { return UiTheme.dp(this, value); }

    private void alert(String text) { new AppDialogBuilder(this).setMessage(text).setPositiveButton(R.string.ok, null).show(); }

    /** A list of actions, each item's string id passed to chosen. */
    private void menuDialog(String title, int[] actions, IntConsumer chosen) {
        String[] names = new String[actions.length];
        for (int i = 0; i < names.length; i++) names[i] = getString(actions[i]);
        // The tapped position w maps back to the action id at the same index.
        new AppDialogBuilder(this).setTitle(title).setAdapter(new ArrayAdapter<>(this, R.layout.dialog_item, names), (d, w) -> chosen.accept(actions[w])).show();
    }

    /** A tappable dialog row: a title, an optional second line and an optional colour swatch. */
    private TextView row(LinearLayout parent, String title, String summary, int color, Runnable action) {
        TextView row = new TextView(this);
        // A summary is joined to the title through the two-line format string.
        row.setText(summary == null ? title : getString(R.string.display_two_lines, title, summary));
        row.setTextSize(16);
        row.setTextColor(getColor(R.color.app_on_surface));
        UiTheme.secondaryLine(row);
        row.setMinHeight(dp(48));
        row.setGravity(Gravity.CENTER_VERTICAL);
        // A colour value of 0 draws no swatch, which is how callers ask for a plain row.
        if (color != 0) {
            ColorDrawable swatch = new ColorDrawable(color);
            // A compound drawable needs bounds, here a 24 dp square.
            swatch.setBounds(0, 0, dp(24), dp(24));
            row.setCompoundDrawablesRelative(swatch, null, null, null);
            row.setCompoundDrawablePadding(dp(12));
        }
        row.setOnClickListener(v -> action.run());
        parent.addView(row);
        return row;
    }

    /**
     * Section title inside the settings and markings dialogs, bold in the primary colour.
     */
    private void heading(LinearLayout parent, int text) {
        TextView heading = new TextView(this);
        heading.setText(text);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setTextColor(getColor(R.color.app_primary));
        heading.setPadding(0, dp(12), 0, dp(4));
        parent.addView(heading);
    }

    private CheckBox check(String text, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setTextSize(16);
        box.setTextColor(getColor(R.color.app_on_surface));
        UiTheme.secondaryLine(box);
        box.setChecked(checked);
        return box;
    }

    /**
     * This screen's own keys are stored in the "cachedb" preferences file.
     */
    private SharedPreferences prefs() { return getSharedPreferences("cachedb", MODE_PRIVATE); }

    private DocumentFile document(String uri) {
        Uri parsed = Uri.parse(uri);
        // file: URIs become a plain File document, and any other scheme a single-document one.
        return "file".equals(parsed.getScheme()) ? DocumentFile.fromFile(new File(parsed.getPath())) : DocumentFile.fromSingleUri(this, parsed);
    }

    /** The database folder's name: "primary:GSAK/Home/sqlite.db3" gives "Home". */
    private static String name(Uri uri) {
        // With fewer than two parts the name is empty: a null segment, or a single "Home", gives
        // "".
        String path = uri.getLastPathSegment();
        String[] parts = path == null ? new String[0] : path.split("[/:]");
        return parts.length > 1 ? parts[parts.length - 2] : "";
    }
}
