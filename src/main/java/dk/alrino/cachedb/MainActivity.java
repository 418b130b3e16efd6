package dk.alrino.cachedb;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.alrino.cachedb.databinding.ActivityMainBinding;
import dk.alrino.cachedb.databinding.DialogSingleChoiceBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cache list of the selected database: asks for the database folder on first run, prepares the
 * chosen sqlite.db3 (directly with a search index, or as a verified copy) and lists, searches,
 * sorts, filters and pages its caches with distance and bearing from the own position.
 */
public final class MainActivity extends AppCompatActivity implements CacheAdapter.Listener, SensorEventListener {
    private static final int PAGE = 100;
    private static final String[] ORDERS = {"NAME", "CODE", "DIFFICULTY", "TERRAIN", "FAVORITES", "DISTANCE"};
    private static final int[] ORDER_LABELS = {R.string.sort_name, R.string.sort_code, R.string.sort_difficulty,
            R.string.sort_terrain, R.string.sort_favorites, R.string.sort_distance};
    private record Choice(String name, DocumentFile file) { }

    private ActivityMainBinding binding;
    private CacheAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** List queries and folder listings, one at a time. Preparation runs on DatabasePreparation's queue. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private DocumentFile source;
    private DatabaseMirror.Result prepared;
    private String databaseName = "";
    private String order = "NAME";
    /** openGeneration drops preparation results of an earlier open; listGeneration drops stale pages. */
    private int openGeneration, listGeneration;
    private boolean preparing, failed, loading, complete, started, childShown, quickUserFlag;
    private int loaded, filterFingerprint;
    private long revision;
    private String note;
    private CancellationSignal query;
    private final MarkingStateTracker markingTracker = new MarkingStateTracker();
    private LocationManager locations;
    private SensorManager sensors;
    private Sensor rotation;
    private Location position, sortedFrom;
    private final LocationListener locationListener = this::located;
    private final Runnable searchRequery = () -> reload(true);
    private final Runnable hideStatus = () -> status(idleText(), true);

    private final ActivityResultLauncher<Uri> folderPicker = registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(), uri -> {
                if (uri == null) return;
                // Persisted, so the folder stays readable (and writable for edits) after a restart.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                prefs().edit().putString("root_uri", uri.toString()).apply();
                chooseDatabase();
            });
    /** All-files access lets StorageAccess hand out the file itself; onStart re-prepares the source. */
    private final ActivityResultLauncher<Intent> storageSettings = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> { if (source == null) chooseDatabase(); });
    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), granted -> startLocation());

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        SystemBarInsets.apply(binding.root);
        setSupportActionBar(binding.toolbar);
        ToolbarStyle.apply(this, binding.toolbar);
        if (state != null) order = state.getString("order", order);
        adapter = new CacheAdapter(this);
        LinearLayoutManager layout = new LinearLayoutManager(this);
        binding.cacheList.setLayoutManager(layout);
        binding.cacheList.setAdapter(adapter);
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
        binding.empty.setOnClickListener(v -> { if (source == null) chooseDatabase(); else if (failed) { open(source); load(0, false); } });
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        rotation = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        position = SharedPosition.lastForInitialSort(this);
        if (position != null) adapter.setLocation(position);
        quickUserFlag = prefs().getBoolean("quick_userflag_only", false);
        filterFingerprint = getSharedPreferences("cache_filters_v2", MODE_PRIVATE).getAll().hashCode();
        markingTracker.capture(this);
        if (state == null && !locationGranted())
            locationPermission.launch(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        // The remembered database is reopened without asking.
        String last = prefs().getString("last_source", null);
        if (last != null) open(document(last)); else chooseDatabase();
    }

    /**
     * CacheDbApplication runs no return check when this screen is the first one resumed after the
     * app comes back, so every later start that is not the return from a screen opened here
     * prepares the source again. A cached, unchanged result changes nothing.
     */
    @Override protected void onStart() {
        super.onStart();
        if (started && !childShown && source != null) open(source);
        started = true; childShown = false;
        startLocation();
    }

    @Override public void startActivity(Intent intent, Bundle options) { childShown = true; super.startActivity(intent, options); }

    @Override protected void onResume() {
        super.onResume();
        if (sensors != null && rotation != null) sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        MarkingStateTracker.Change marking = markingTracker.consume(this);
        int filters = getSharedPreferences("cache_filters_v2", MODE_PRIVATE).getAll().hashCode();
        boolean quick = prefs().getBoolean("quick_userflag_only", false);
        // An edit in a detail screen bumps the revision of the written file.
        long now = prepared == null ? revision : MapDataIndex.revision(prepared.database());
        boolean requery = filters != filterFingerprint || quick != quickUserFlag || now != revision
                || marking == MarkingStateTracker.Change.REQUERY;
        if (filters != filterFingerprint || quick != quickUserFlag) invalidateOptionsMenu();
        filterFingerprint = filters; quickUserFlag = quick; revision = now;
        if (requery) reload(false); else if (marking == MarkingStateTracker.Change.REPAINT) adapter.refreshMarkings();
    }

    @Override protected void onPause() { if (sensors != null) sensors.unregisterListener(this); super.onPause(); }

    @Override protected void onStop() { if (locations != null) locations.removeUpdates(locationListener); super.onStop(); }

    @Override protected void onSaveInstanceState(Bundle state) { state.putString("order", order); super.onSaveInstanceState(state); }

    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); if (query != null) query.cancel(); worker.shutdownNow(); super.onDestroy(); }

    /** Read by CacheDbApplication to find which activities show the database being re-checked. */
    File preparedDatabase() { return prepared == null ? null : prepared.database(); }

    /** CacheDbApplication's return check finished for the selected source. */
    void databasePreparedOnReturn(DocumentFile checked, DatabaseMirror.Result result) {
        if (source == null || !checked.getUri().equals(source.getUri())) return;
        failed = false;
        adopt(result, result.refreshed() ? getString(R.string.database_updated) : null);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        boolean ready = prepared != null;
        // Items carry their title's string id as item id.
        menu.add(Menu.NONE, R.string.offline_map, Menu.NONE, R.string.offline_map).setIcon(R.drawable.ic_map)
                .setEnabled(ready).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.string.quick_flag_filter, Menu.NONE, R.string.quick_flag_filter)
                .setIcon(quickUserFlag ? R.drawable.ic_flag_active : R.drawable.ic_flag).setCheckable(true)
                .setChecked(quickUserFlag).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.string.filter, Menu.NONE, R.string.filter)
                .setIcon(FilterPreferences.isDefault(FilterPreferences.load(this)) ? R.drawable.ic_filter : R.drawable.ic_filter_active)
                .setEnabled(ready).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.string.sort, Menu.NONE, R.string.sort);
        menu.add(Menu.NONE, R.string.choose_database, Menu.NONE, R.string.choose_database).setIcon(R.drawable.ic_database)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.string.local_logs, Menu.NONE, R.string.local_logs);
        if (!Environment.isExternalStorageManager()) menu.add(Menu.NONE, R.string.storage_permission, Menu.NONE, R.string.storage_permission);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.string.offline_map && prepared != null) startActivity(databaseIntent(MapActivity.class).putExtra("fromCacheList", true));
        else if (id == R.string.quick_flag_filter) {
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
        else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override public void open(CacheItem item) {
        if (prepared != null) startActivity(databaseIntent(CacheDetailActivity.class).putExtra("code", item.code()));
    }

    @Override public void menu(CacheItem item) { }

    @Override public void onSensorChanged(SensorEvent event) {
        adapter.setHeading(Navigation.trueHeadingFromKnown(event.values, getWindowManager().getDefaultDisplay().getRotation(), position));
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * "sourceDatabase" is the GSAK file itself and is set only in direct mode, where the search
     * index is recorded for that file; in copy mode edits go to the copy in "database".
     */
    private Intent databaseIntent(Class<?> target) {
        Intent intent = new Intent(this, target).putExtra("database", prepared.database().getAbsolutePath())
                .putExtra("index", prepared.searchIndex().getAbsolutePath()).putExtra("databaseName", databaseName);
        if (prepared.searchIndex().equals(DirectDatabase.searchIndexFor(this, prepared.database())))
            intent.putExtra("sourceDatabase", prepared.database().getAbsolutePath());
        return intent;
    }

    // ---- choosing a database ----

    /** Lists the `<name>/sqlite.db3` databases of the chosen folder, or asks for the folder first. */
    private void chooseDatabase() {
        String root = prefs().getString("root_uri", null);
        if (root == null) { promptFolder(); return; }
        worker.execute(() -> {
            List<Choice> found = new ArrayList<>();
            try {
                DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(root));
                if (tree != null && tree.canRead()) for (DocumentFile folder : tree.listFiles()) {
                    DocumentFile database = folder.isDirectory() ? folder.findFile("sqlite.db3") : null;
                    if (database != null && database.isFile()) found.add(new Choice(folder.getName(), database));
                }
            } catch (Exception ignored) { /* a revoked grant lists nothing; the user picks the folder again */ }
            found.sort(Comparator.comparing(choice -> String.valueOf(choice.name()).toLowerCase(Locale.ROOT)));
            main.post(() -> { if (!isDestroyed()) showDatabases(found); });
        });
    }

    private void showDatabases(List<Choice> found) {
        if (found.isEmpty()) {
            if (source == null) status(getString(R.string.no_databases) + "\n" + getString(R.string.no_databases_help), true);
            new AppDialogBuilder(this).setTitle(R.string.no_databases).setMessage(R.string.no_databases_help)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.choose_database_folder_link, (d, w) -> pickFolder()).show();
            return;
        }
        String[] names = found.stream().map(Choice::name).toArray(String[]::new);
        int checked = -1;
        for (int i = 0; i < found.size(); i++) if (source != null && found.get(i).file().getUri().equals(source.getUri())) checked = i;
        new AppDialogBuilder(this).setTitle(R.string.databases)
                .setSingleChoiceItems(choices(names), checked, (d, w) -> {
                    d.dismiss();
                    DocumentFile chosen = found.get(w).file();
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
        if (!Environment.isExternalStorageManager()) dialog.setNeutralButton(R.string.storage_permission, (d, w) -> openStorageSettings());
        dialog.show();
    }

    private void pickFolder() {
        String root = prefs().getString("root_uri", null);
        folderPicker.launch(root == null ? null : Uri.parse(root));
    }

    private void openStorageSettings() {
        storageSettings.launch(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())));
    }

    /** Single-choice rows drawn with the app's dialog_single_choice layout. */
    private ListAdapter choices(String[] names) {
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

    // ---- preparing ----

    /**
     * A known result (the recorded index, or the last verified copy) shows the list at once; the
     * foreground job then checks the source and adopts whatever it returns.
     */
    private void open(DocumentFile document) {
        int task = ++openGeneration;
        if (source == null || !document.getUri().equals(source.getUri())) {
            prepared = null; loaded = 0; adapter.submit(List.of()); binding.toolbar.setSubtitle(null); invalidateOptionsMenu();
        }
        source = document; databaseName = name(document.getUri()); binding.toolbar.setTitle(databaseName);
        failed = false; preparing = true;
        DatabaseMirror.Result known = DirectDatabase.cached(this, document);
        status(getString(known == null && prepared == null ? R.string.preparing_database : R.string.database_checking), true);
        if (known != null) adopt(known, null);
        boolean[] rebuilt = {false};
        DatabasePreparation.get(this).foreground(document, cancellation -> {
            try {
                DatabaseMirror.Result result = DirectDatabase.prepare(this, document, () -> {
                    rebuilt[0] = true;
                    main.post(() -> { if (task == openGeneration) status(getString(R.string.database_index_updating), true); });
                }, cancellation);
                main.post(() -> onPrepared(task, document, result, rebuilt[0]));
            } catch (Exception e) {
                main.post(() -> { if (task == openGeneration && !isDestroyed()) { preparing = false; fail(e); } });
            }
        });
    }

    private void onPrepared(int task, DocumentFile document, DatabaseMirror.Result result, boolean rebuilt) {
        if (task != openGeneration || isDestroyed()) return;
        preparing = false;
        String text = null;
        if (rebuilt) {
            text = getString(result.refreshed() ? R.string.database_updated : R.string.database_ready);
            // The rebuild record is DirectDatabase's, so it describes this result only in direct mode.
            if (result.searchIndex().equals(DirectDatabase.searchIndexFor(this, result.database()))) text += "\n" + lastRebuild();
        }
        adopt(result, text);
        DatabasePreparation.get(this).warmup(prefs().getString("root_uri", null), document);
    }

    /** Takes new files; the list is queried again when they, or their content, changed. */
    private void adopt(DatabaseMirror.Result result, String text) {
        boolean changed = prepared == null || result.refreshed() || !result.database().equals(prepared.database())
                || !result.searchIndex().equals(prepared.searchIndex());
        prepared = result; note = text;
        if (!changed) { settle(); return; }
        revision = MapDataIndex.revision(result.database());
        invalidateOptionsMenu();
        reload(false);
    }

    private String lastRebuild() {
        String when = DirectDatabase.lastRebuildSummary(this);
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
        return getString(R.string.database_last_rebuild, getString(R.string.database_rebuild_summary, when, getString(reason)));
    }

    private void fail(Exception e) {
        failed = true;
        String detail = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        status(getString(R.string.database_failure_detail, detail) + "\n" + getString(R.string.database_retry_tap), true);
    }

    // ---- the list ----

    private void reload(boolean top) { load(0, top); }

    /** Offset 0 starts a new query and drops any page still loading; other offsets append. */
    private void load(int offset, boolean top) {
        if (prepared == null) return;
        if (offset == 0) { listGeneration++; if (query != null) query.cancel(); }
        int task = listGeneration;
        CancellationSignal signal = query = new CancellationSignal();
        DatabaseMirror.Result files = prepared;
        String text = binding.search.getText() == null ? "" : binding.search.getText().toString().trim();
        FilterPreferences.State filter = FilterPreferences.load(this);
        List<MarkingPreferences.Rule> rules = MarkingPreferences.rules(this);
        boolean quick = quickUserFlag; String sort = order; Location at = position;
        loading = true;
        if (offset == 0 && adapter.getItemCount() == 0 && !preparing && !failed) status(getString(R.string.database_loading), true);
        worker.execute(() -> {
            try (GsakDatabase database = new GsakDatabase(files.database())) {
                GsakDatabase.Page page = database.listCaches(files.searchIndex(), text, filter, quick, sort,
                        at == null ? null : at.getLatitude(), at == null ? null : at.getLongitude(), PAGE, offset, rules, signal);
                main.post(() -> {
                    if (task != listGeneration || isDestroyed()) return;
                    loading = false; complete = page.caches().size() < PAGE; loaded = offset + page.caches().size();
                    if (offset > 0) { adapter.append(page.caches()); return; }
                    adapter.submit(page.caches()); sortedFrom = at;
                    if (top) binding.cacheList.scrollToPosition(0);
                    binding.toolbar.setSubtitle(count(page.total()));
                    settle();
                });
            } catch (Exception e) {
                if (!signal.isCanceled()) main.post(() -> { if (task == listGeneration && !isDestroyed()) { loading = false; fail(e); } });
            }
        });
    }

    private String count(int caches) { return caches == 1 ? getString(R.string.cache_count_one) : getString(R.string.cache_count, caches); }

    /** Once nothing is in progress: the pending note for a few seconds, then the idle text. */
    private void settle() {
        if (preparing || failed) return;
        if (note != null) { status(note, false); note = null; } else status(idleText(), true);
    }

    /** An empty list still says how many caches it holds. */
    private String idleText() { return prepared != null && !loading && adapter.getItemCount() == 0 ? count(0) : null; }

    private void status(String text, boolean lasting) {
        main.removeCallbacks(hideStatus);
        binding.empty.setText(text);
        binding.empty.setVisibility(text == null ? View.GONE : View.VISIBLE);
        if (!lasting && text != null) main.postDelayed(hideStatus, 5000);
    }

    // ---- position ----

    private boolean locationGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocation() {
        if (locations == null || !locationGranted() || !started) return;
        try { for (String provider : locations.getProviders(true)) locations.requestLocationUpdates(provider, 2000, 5, locationListener); }
        catch (SecurityException ignored) { }
        Location best = SharedPosition.best(this);
        if (best != null) located(best);
    }

    private void located(Location value) {
        position = value;
        SharedPosition.accept(this, value);
        adapter.setLocation(value);
        // A distance order made without any position is redone with the first one.
        if ("DISTANCE".equals(order) && sortedFrom == null && prepared != null) reload(false);
    }

    // ---- helpers ----

    private SharedPreferences prefs() { return getSharedPreferences("cachedb", MODE_PRIVATE); }

    private DocumentFile document(String uri) {
        Uri parsed = Uri.parse(uri);
        return "file".equals(parsed.getScheme()) ? DocumentFile.fromFile(new File(parsed.getPath())) : DocumentFile.fromSingleUri(this, parsed);
    }

    /** The database folder's name: "primary:GSAK/Home/sqlite.db3" gives "Home". */
    private static String name(Uri uri) {
        String path = uri.getLastPathSegment();
        String[] parts = path == null ? new String[0] : path.split("[/:]");
        return parts.length > 1 ? parts[parts.length - 2] : "";
    }
}
