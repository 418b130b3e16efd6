package dk.alrino.cachedb;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.core.util.Parameters;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewDimension;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.scalebar.MapScaleBar;

/**
 * Implements SensorEventListener so the rotation-vector sensor registered in onResume reports
 * headings to onSensorChanged. Fields marked volatile, and the query slot guarded by queryLock,
 * are read or written by the worker thread as well as the UI thread; mapData, mapDataKey and
 * recentMapData are written on the worker by loadVisibleCaches.
 */
public final class MapActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Column list placed right after the ten leading columns of the map query, so pinFrom and
     * refreshPin read Archived, TempDisabled, IsOwner, UserFlag and FavPoints at indexes 10 to 14
     * and the custom-rule expression at 15. Reordering these names shifts every one of those
     * indexes.
     */
    static final String CACHE_STATUS_COLUMNS = "C.Archived,C.TempDisabled,C.IsOwner,C.UserFlag,C.FavPoints";
    /**
     * A heart followed by the Unicode text-presentation selector, so the glyph is shown in text
     * style rather than as a colour emoji; cacheSubtitle passes it into the subtitle format.
     */
    static final String FAVORITE_HEART = "\u2665\ufe0e";
    /**
     * Shown as the toolbar title when no cache is active, and passed on to CacheDetailActivity;
     * without a name extra it falls back to the name of the database file's parent directory.
     */
    private String databaseName;
    private MapView map;
    private Pins pins;
    private MapHud hud;
    private FrameLayout frame;
    private FrameLayout mapLayer;
    private TextView status;
    private MaterialToolbar toolbar;
    private ScaleOverlay scaleOverlay;
    private MapScaleBar overlayScaleBar;
    private MapViewDimension overlayScaleDimension;

    /**
     * Every post of a worker result, poll, frame step or refresh goes through this UI-thread
     * handler, so removeCallbacks on it is how those runnables are cancelled in onPause, onStop
     * and closeMap.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Reopens the selected maps when a map was replaced and the POI state changed. */
    private final BroadcastReceiver mapReplacementReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without an open map there is nothing to reopen, and the POI check runs only after
            // the map test.
            if (map != null && PoiPreferences.consumeChanged(MapActivity.this)) {
                openMaps(MapSelection.selected(MapActivity.this), null);
            }
        }
    };
    /**
     * One thread, so country lookup, map opening, cache queries, pin refreshes, coverage checks
     * and hint loads run one at a time in submission order; a slow map open therefore delays any
     * query queued behind it. onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private LocationManager locations;
    /**
     * Newest live fix accepted by the listener; it counts for display only while Navigation.fresh
     * accepts it.
     */
    private Location position;
    /**
     * Fallback display position when the live fix is missing or stale. It starts from
     * SharedPosition in onCreate and receives a copy of every accepted fix.
     */
    private Location lastKnownPosition;
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    /**
     * True heading in degrees from the rotation-vector sensor; meaningful only once headingKnown
     * has been set by onSensorChanged. The HUD arrow reads it directly, so it uses 0 before the
     * first sensor event.
     */
    private float heading;
    private boolean headingKnown;
    /**
     * Heading returned by headingSource from the sensor heading and the fixes it was given; NaN
     * means unknown, which clears mapHeadingKnown and halts rotating mode.
     */
    private float mapHeading;
    private boolean mapHeadingKnown;
    /**
     * elapsedRealtime of the last accepted GPS fix, handed back to PositionQuality.acceptLive
     * together with the current position for every later fix.
     */
    private long lastGpsFixRealtimeMs;
    /**
     * Set when the activity starts fresh without a cache coordinate; the first accepted fix then
     * centers the map and sets the zoom. Panning, pinching, centering on the own position and a
     * map opened on a known position clear it.
     */
    private boolean centerOnFirstLocation;
    /**
     * While set, each accepted fix slides the map center to the fix and the center button is
     * highlighted; a one-finger drag beyond touch slop or a pinch clears it.
     */
    private boolean followPosition;
    private ValueAnimator followAnimation;
    /**
     * Center and zoom seen by the previous observer pass. The initial null center makes the first
     * pass count as a position change.
     */
    private LatLong lastObservedCenter;
    private double lastObservedZoom = Double.NaN;
    private ImageButton centerButton;
    /**
     * Receives each accepted fix and, through refreshMapHeading, the sensor heading, and returns
     * the heading used to rotate the map.
     */
    private final MapHeadingSource headingSource = new MapHeadingSource();
    /**
     * Set until the first map has been built; only that first build applies the cache coordinate,
     * the own position or the saved per-database view. Later reopens without saved state keep the
     * previous center and zoom.
     */
    private boolean initialCenter = true;
    /**
     * Key "country|latitude|longitude" of the download question already answered or cancelled;
     * saved across recreation so the same question is not asked again for the same cache position.
     */
    private String handledCountryTarget;
    /**
     * Set while a worker checks whether a finished download covers the cache; polls that arrive in
     * that interval return at once.
     */
    private boolean checkingPendingDownload;
    /**
     * Root and URL of a download still running after the download activity returned. A non-null
     * URL means polling is active, and onCreate shows the checking message instead of opening a
     * map.
     */
    private String pendingDownloadRoot;
    private String pendingDownloadUrl;
    /**
     * elapsedRealtime when waiting began; an inactive service more than 5000 ms later counts as an
     * interrupted download.
     */
    private long pendingDownloadSince;
    private final Runnable downloadPoll = this::checkPendingDownload;
    /**
     * Captures the marking settings in onCreate and, in onResume, reports whether they changed
     * enough to need a repaint or a new query.
     */
    private final MarkingStateTracker markingTracker = new MarkingStateTracker();
    /**
     * Launches the map download activity. RESULT_OK with a data URI opens that map, the continues
     * code hands root and URL to awaitDownloadedMap, and any other result changes nothing.
     */
    private final ActivityResultLauncher<Intent> countryDownload =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Uri downloaded = result.getData() == null ? null : result.getData().getData();
                    if (downloaded != null) showDownloadedMap(downloaded);
                } else if (result.getResultCode() == AutoMapDownloadActivity.RESULT_DOWNLOAD_CONTINUES && result.getData() != null) {
                    // The download activity returned while the download is still running.
                    awaitDownloadedMap(result.getData().getStringExtra(AutoMapDownloadActivity.EXTRA_PENDING_ROOT),
                            result.getData().getStringExtra(AutoMapDownloadActivity.EXTRA_PENDING_URL));
                }
            });
    /**
     * When set, MapData.view keeps the waypoints of every cache; otherwise only the waypoints
     * whose parent is the active cache.
     */
    private boolean showAllWaypoints;
    private String activeFilter = "ALL";
    /**
     * Hash of every filter preference, compared in onResume to notice edits made in
     * FilterActivity; it is also part of the marker snapshot style, so a filter change rebuilds
     * the snapshot.
     */
    private int filterFingerprint;
    /**
     * Menu state of the quick marking filter. When set, the query adds the condition from
     * GsakDatabase.allMarkingsCondition for the current rules.
     */
    private boolean quickUserFlag;
    /**
     * Draws a circle around each marker that MapCircleRules includes. While set, drawStaticMarkers
     * skips its spatial-index lookup, since a circle can reach far beyond the sprite margin that
     * lookup uses.
     */
    private boolean show161mCircles;
    /**
     * Rotating mode turns the map layer to the negative map heading so the heading points up;
     * north-up mode eases the layer back to zero.
     */
    private boolean rotateMap;
    /**
     * Guards pendingQuery and queryScheduled, which the UI thread writes and the worker drains.
     */
    private final Object queryLock = new Object();
    /**
     * Holds only the newest request; a later request replaces an earlier one that has not started.
     */
    private QueryRequest pendingQuery;
    /**
     * Set while a runPendingQuery task is queued or running, so a burst of requests leads to at
     * most one queued worker task.
     */
    private boolean queryScheduled;
    /**
     * Icon bitmaps keyed by cache type, or "__FOUND__" for found caches, filled on the worker by
     * ensureIcon and handed to Pins. ConcurrentHashMap because the worker fills it while the UI
     * thread draws from it; closeMap clears it.
     */
    private final Map<String, Bitmap> iconCache = new ConcurrentHashMap<>();
    /**
     * Position of the first finger at ACTION_DOWN, used by the touch-slop tests that end follow
     * mode and trigger a query on release.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Finger distance at the previous pinch sample; zero means no pinch is being measured.
     */
    private float lastPinchSpan;
    /**
     * Midpoint of the two fingers when the pinch began; each applied zoom keeps this screen point
     * fixed.
     */
    private float zoomFocusX;
    private float zoomFocusY;
    /**
     * Zoom accumulated from pinch samples but not yet applied to the map; NaN when nothing is
     * pending.
     */
    private double pendingZoom = Double.NaN;
    /**
     * Set while applyPendingZoom is posted for the next animation frame, so further samples only
     * update pendingZoom.
     */
    private boolean zoomFrameQueued;
    /**
     * End zoom of the running button or double-tap animation, so a second tap builds on it instead
     * of the mid-animation zoom; NaN when no zoom animation runs.
     */
    private double buttonZoomTarget = Double.NaN;
    private ValueAnimator buttonZoomAnimation;
    /**
     * Angle in degrees the map layer eases toward, chosen by MapHeadingMotion.selectTarget;
     * closeMap resets it to NaN.
     */
    private float mapRotationTarget = Float.NaN;
    /**
     * Uptime of the previous rotation frame; 0 marks the first frame of a new rotation motion.
     */
    private long lastMapRotationMs;
    /**
     * Uptime of the last marker count, which limits recounts to one per 100 ms while the layer
     * turns.
     */
    private long lastVisibleCountMs;
    /**
     * Easing time of the current rotation; a new motion takes it from
     * MapHeadingMotion.easingMillis, and a large jump during a running motion sets it to 90 ms.
     */
    private long mapRotationEasingMs = 90L;
    private boolean rotationFrameQueued;
    /**
     * Set when a second finger goes down and kept until the next first-finger ACTION_DOWN; while
     * set, taps are ignored and onMapTouch consumes the events.
     */
    private boolean multiTouch;
    /**
     * Records whether observer is registered on the current MapView, so closeMap removes it just
     * once.
     */
    private boolean observing;
    /**
     * Raised for each country lookup; a lookup whose number is no longer current when its result
     * is posted does nothing.
     */
    private int coverageGeneration;
    /**
     * Raised for each query request and by closeMap and databasePreparedOnReturn; a worker result
     * is applied only while its request still carries the current number. Volatile because the
     * worker compares it.
     */
    private volatile int queryGeneration;
    /**
     * Raised by each openMaps call and by onDestroy; an opened data store that arrives with an
     * older number is closed unused, and queries carry it so results for a replaced map are
     * dropped.
     */
    private volatile int mapGeneration;
    /**
     * Set first in onDestroy; posted callbacks and worker results test it before touching views.
     */
    private boolean destroyed;
    /**
     * Set once marker data has loaded for the current map. Until then the observer schedules
     * another query after viewport changes; closeMap, failed loads and a database that changed
     * mid-read clear it.
     */
    private volatile boolean mapDataReady;
    /**
     * Marker data last loaded and the key describing its source; both are written on the worker.
     */
    private MapData mapData;
    private MapDataKey mapDataKey;
    /**
     * Up to two recently loaded data sets in insertion order, so switching back to an earlier
     * filter or marking set reuses its pins without reading the database again.
     */
    private final LinkedHashMap<MapDataKey, MapData> recentMapData = new LinkedHashMap<>();
    /** Database revision seen at the last onResume(). */
    private long resumedDataRevision = Long.MIN_VALUE;
    /**
     * Posted with a delay by the observer and removed by queryVisibleCaches and closeMap, so a
     * direct query replaces a delayed one.
     */
    private final Runnable query = this::queryVisibleCaches;

    /** Advances the map layer's rotation toward its target, one frame at a time. */
    private final Runnable rotationFrame = new Runnable() {
        @Override public void run() {
            // Cleared first so that queueRotationFrame below, or a later applyMapRotation, can
            // post the next frame.
            rotationFrameQueued = false;
            // Rotate only a laid-out map and, in rotating mode, only with a known heading.
            if (map == null || mapLayer == null || map.getWidth() <= 0 || map.getHeight() <= 0
                    || (rotateMap && !mapHeadingKnown)) return;
            float target = rotateMap ? mapRotationTarget : 0f;
            float current = mapLayer.getRotation();
            long now = SystemClock.uptimeMillis();
            // Elapsed time for this step comes from MapHeadingMotion given the previous frame's
            // uptime, which is 0 on the first frame of a motion.
            long elapsed = MapHeadingMotion.frameElapsedMillis(lastMapRotationMs, now);
            lastMapRotationMs = now;
            // Eases from the current angle toward the target over mapRotationEasingMs; an
            // unchanged angle means the motion has settled.
            float next = MapHeadingMotion.next(current, target, elapsed, mapRotationEasingMs);
            if (next == current) {
                finishMapRotation();
                return;
            }
            mapLayer.setRotation(next);
            // Rotation moves markers into or out of the frame, so the count is refreshed, at most
            // once per 100 ms.
            if (now - lastVisibleCountMs >= 100L) updateVisibleCount();
            // Within 0.1 degree of the target the motion ends; finishMapRotation also snaps
            // north-up mode to exactly zero and recounts.
            if (Math.abs(MapHeadingMotion.shortestDelta(next, target)) > 0.1f) queueRotationFrame();
            else finishMapRotation();
        }
    };
    /**
     * Runs every 200 ms between onStart and onStop: refreshes the map heading and redraws the
     * distance badge when a target exists.
     */
    private final Runnable distanceRefresh = new Runnable() {
        @Override
        public void run() {
            refreshMapHeading();
            if (hud != null && hasTarget()) hud.invalidate();
            main.postDelayed(this, 200L);
        }
    };
    private boolean fitTargetPending;

    private volatile boolean observerQueued;

    /** Accepts live position fixes and updates follow mode and the overlays. */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location value) {
            // A rejected fix changes nothing, not even the GPS timestamp.
            if (!PositionQuality.acceptLive(position, value, lastGpsFixRealtimeMs)) return;
            // Only GPS fixes update the timestamp that acceptLive receives with later fixes.
            if (LocationManager.GPS_PROVIDER.equals(value.getProvider())) lastGpsFixRealtimeMs = SystemClock.elapsedRealtime();
            headingSource.location(value, SystemClock.elapsedRealtimeNanos());
            refreshMapHeading();
            position = value;
            // Copied so the fallback keeps this fix after the live one turns stale.
            lastKnownPosition = new Location(value);
            SharedPosition.accept(MapActivity.this, value);
            // Follow mode slides only after the first-fix centering has run, so the first fix
            // jumps instead of animating.
            if (followPosition && map != null && !centerOnFirstLocation) {
                animateFollowPosition(new LatLong(value.getLatitude(), value.getLongitude()));
            }
            if (centerOnFirstLocation && map != null) {
                centerOnFirstLocation = false;
                map.setCenter(new LatLong(position.getLatitude(), position.getLongitude()));
                // Zoom 12 when opened from the cache list, otherwise 15.
                map.setZoomLevel((byte) (getIntent().getBooleanExtra("fromCacheList", false) ? 12 : 15));
            }
            // The pending fit of own position and target needs both a position and a laid-out
            // frame; fitMeAndTarget returns false until then, so the fit is retried with each fix.
            if (fitTargetPending && map != null && fitMeAndTarget()) fitTargetPending = false;
            if (pins != null) pins.invalidate();
            if (hud != null) hud.invalidate();
        }
    };

    /** Redraws on viewport changes, and queries again only until the first data load succeeded. */
    private final Observer observer = () -> {
        // Many observer calls during one animation produce a single UI-thread pass; the flag is
        // cleared at the start of that pass so later changes queue another.
        if (observerQueued) return;
        observerQueued = true;
        // Coalesce the many observer calls of one animation into a single UI-thread pass.
        main.post(() -> {
            observerQueued = false;
            if (destroyed || pins == null) return;
            LatLong center = map == null ? null : map.getModel().mapViewPosition.getCenter();
            double zoom = map == null ? Double.NaN : map.getModel().mapViewPosition.getZoom();
            // While the map rotates, redraw only for real center or zoom changes.
            boolean positionChanged = center != null && (!center.equals(lastObservedCenter)
                    || Double.compare(zoom, lastObservedZoom) != 0);
            lastObservedCenter = center; lastObservedZoom = zoom;
            if (!positionChanged && rotateMap) return;
            pins.invalidate();
            if (scaleOverlay != null) scaleOverlay.invalidate();
            // The query SQL takes no viewport bounds, so once data has loaded a pan or zoom only
            // needs a redraw. Until then each viewport change restarts a 250 ms delay, so a query
            // runs once the map rests.
            if (!mapDataReady) { main.removeCallbacks(query); main.postDelayed(query, 250L); }
        });
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Gives the map a position to start on and to sort by before any live fix arrives.
        lastKnownPosition = SharedPosition.lastForInitialSort(this);
        if (state != null) {
            handledCountryTarget = state.getString("handledCountryTarget");
            pendingDownloadRoot = state.getString("pendingDownloadRoot");
            pendingDownloadUrl = state.getString("pendingDownloadUrl");
            // elapsedRealtime from before recreation is not kept, so the 5000 ms interruption
            // allowance starts again.
            if (pendingDownloadUrl != null) pendingDownloadSince = SystemClock.elapsedRealtime();
            Bundle active = state.getBundle("activeCacheState");
            // The extras saved in onSaveInstanceState replace the launch extras, keeping the
            // active cache, target and country chosen during the session.
            if (active != null) getIntent().replaceExtras(active);
        }
        // Baseline for onResume, which requeries when the filter preferences hash differs.
        filterFingerprint = getSharedPreferences(FilterPreferences.PREFS, MODE_PRIVATE).getAll().hashCode();
        showAllWaypoints = getSharedPreferences("cachedb", MODE_PRIVATE).getBoolean("show_all_waypoints", false);
        show161mCircles = getSharedPreferences("cachedb", MODE_PRIVATE).getBoolean("show_161m_circles", false);
        rotateMap = getSharedPreferences("cachedb", MODE_PRIVATE).getBoolean("rotate_map", false);
        quickUserFlag = getSharedPreferences("cachedb", MODE_PRIVATE).getBoolean("quick_userflag_only", false);
        // Only a fresh start without a cache coordinate centers on the first fix; a restored
        // activity keeps its saved viewport.
        centerOnFirstLocation = state == null && !getIntent().hasExtra("latitude");
        // Fractional zoom lets pinch and animated zoom set non-integer levels; Pins.projection
        // reads this flag to pick the map size formula.
        Parameters.FRACTIONAL_ZOOM = true;
        Parameters.SQUARE_FRAME_BUFFER = false;
        // Mapsforge needs its Android graphic factory before any MapView, tile cache or scale bar
        // is created.
        AndroidGraphicFactory.createInstance(getApplication());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        toolbar = new MaterialToolbar(this);
        databaseName = getIntent().getStringExtra("databaseName");
        // Without a name extra, the parent directory of the database file names the map, and a
        // file without parent gives the offline-map string.
        if (databaseName == null || databaseName.isBlank()) {
            File f = new File(getIntent().getStringExtra("database"));
            databaseName = f.getParentFile() == null ? getString(R.string.offline_map) : f.getParentFile().getName();
        }
        String activeCacheName = getIntent().getStringExtra("activeCacheName");
        toolbar.setTitle(activeCacheName == null || activeCacheName.isBlank() ? databaseName : activeCacheName);
        toolbar.setSubtitle(getIntent().getStringExtra("activeCacheSubtitle"));
        toolbar.setBackgroundColor(getColor(R.color.primary));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIconTint(Color.WHITE);
        root.addView(toolbar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frame = new FrameLayout(this);
        // The layer is resized when rotation needs the enlarged square or when it already has a
        // fixed square size; a positive width means fixed, since MATCH_PARENT is negative. The
        // scale bar dimension follows the frame, not the rotated layer.
        frame.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mapLayer != null && (MapLayerGeometry.needsExpandedLayer(rotateMap, mapLayer.getRotation())
                    || mapLayer.getLayoutParams().width > 0)) sizeMapLayer();
            if (overlayScaleDimension != null && right > left && bottom > top) {
                overlayScaleDimension.setDimension(new Dimension(right - left, bottom - top));
            }
        });
        root.addView(frame, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        status = new TextView(this);
        status.setPadding(dp(24), dp(8), dp(16), dp(8));
        status.setGravity(Gravity.CENTER);
        root.addView(status, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        SystemBarInsets.apply(root);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ToolbarStyle.apply(this, toolbar);
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        rotationSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Baseline for markingTracker.consume in onResume.
        markingTracker.capture(this);
        // A pending download is checked first; otherwise pick or open a map.
        if (pendingDownloadUrl != null) status.setText(R.string.checking_download);
        else if (getIntent().getBooleanExtra("chooseMap", false)) chooseMap();
        else ensureCountryMap(state, true);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Only the rotation toggle has its own item id; the other items are matched by title or by
        // a string resource id reused as item id in onOptionsItemSelected.
        menu.add(Menu.NONE, R.id.map_rotation_toggle, Menu.NONE,
                        rotateMap ? R.string.map_north_up : R.string.map_rotate)
                .setIcon(rotateMap ? R.drawable.ic_map_rotate_active : R.drawable.ic_map_rotate)
                .setCheckable(true).setChecked(rotateMap)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(R.string.quick_flag_filter).setIcon(quickUserFlag ? R.drawable.ic_flag_active : R.drawable.ic_flag)
                .setCheckable(true).setChecked(quickUserFlag).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The filter icon shows the active variant whenever the stored filter differs from the
        // default.
        menu.add(R.string.filter)
                .setIcon(FilterPreferences.isDefault(FilterPreferences.load(this))
                        ? R.drawable.ic_filter : R.drawable.ic_filter_active)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(R.string.choose_map); menu.add(Menu.NONE, R.string.map_legend, Menu.NONE, R.string.map_legend);
        menu.add(Menu.NONE, R.string.choose_poi, Menu.NONE, R.string.choose_poi);
        menu.add(R.string.show_all_waypoints).setCheckable(true)
                .setChecked(showAllWaypoints);
        menu.add(Menu.NONE, R.string.show_161m_circles, Menu.NONE, R.string.show_161m_circles).setCheckable(true)
                .setChecked(show161mCircles);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        if (item.getItemId() == R.id.map_rotation_toggle) {
            rotateMap = !rotateMap;
            getSharedPreferences("cachedb", MODE_PRIVATE).edit()
                    .putBoolean("rotate_map", rotateMap).apply();
            // The layer is enlarged before rotating so its corners keep covering the frame, and
            // the pins get a hardware layer while rotation is on.
            if (rotateMap) sizeMapLayer();
            if (rotateMap && pins != null) pins.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Forced so the mode switch starts easing even when the angle change is small.
            applyMapRotation(true);
            invalidateOptionsMenu();
            // Visible bounds depend on the rotation mode, so the query runs again.
            queryVisibleCaches();
            return true;
        }
        // Items added without an id are matched by their localized title.
        if (item.getTitle().equals(getString(R.string.filter))) {
            Intent filterIntent = new Intent(this, FilterActivity.class);
            filterIntent.putExtra("database", getIntent().getStringExtra("database"));
            startActivity(filterIntent);
        } else if (item.getTitle().equals(getString(R.string.quick_flag_filter))) {
            // The new state is the inverse of the item's current check mark; the stored preference
            // is what queryVisibleCaches reads.
            boolean enabled = !item.isChecked(); quickUserFlag = enabled; item.setChecked(enabled);
            item.setIcon(enabled ? R.drawable.ic_flag_active : R.drawable.ic_flag);
            getSharedPreferences("cachedb", MODE_PRIVATE).edit().putBoolean("quick_userflag_only", enabled).apply();
            queryVisibleCaches();
        } else if (item.getTitle().equals(getString(R.string.choose_map))) chooseMap();
        else if (item.getItemId() == R.string.map_legend) showMapLegend();
        else if (item.getItemId() == R.string.choose_poi) startActivity(new Intent(this, PoiSettingsActivity.class));
        else if (item.getTitle().equals(getString(R.string.show_all_waypoints))) {
            showAllWaypoints = !item.isChecked(); item.setChecked(showAllWaypoints);
            getSharedPreferences("cachedb", MODE_PRIVATE).edit()
                    .putBoolean("show_all_waypoints", showAllWaypoints).apply();
            queryVisibleCaches();
        } else if (item.getItemId() == R.string.show_161m_circles) {
            show161mCircles = !item.isChecked(); item.setChecked(show161mCircles);
            getSharedPreferences("cachedb", MODE_PRIVATE).edit()
                    .putBoolean("show_161m_circles", show161mCircles).apply();
            if (pins != null) pins.invalidate();
        }
        return true;
    }

    private void showFilterDialog() {
        String[] values = {"ALL", "NOT_FOUND", "FOUND", "ACTIVE", "FLAGGED", "CORRECTED"};
        int[] labels = {R.string.filter_all, R.string.filter_not_found, R.string.filter_found, R.string.filter_active, R.string.filter_flagged, R.string.filter_corrected};
        String selected = getSharedPreferences("cachedb", MODE_PRIVATE).getString("cache_filter", "ALL");
        int checked = Math.max(0, Arrays.asList(values).indexOf(selected));
        String[] names = new String[labels.length];
        for (int i = 0; i < labels.length; i++) names[i] = getString(labels[i]);
        new AppDialogBuilder(this)
                .setTitle(R.string.filter).setSingleChoiceItems(names, checked, (dialog, which) -> {
                    getSharedPreferences("cachedb", MODE_PRIVATE).edit().putString("cache_filter", values[which]).apply();
                    activeFilter = values[which];
                    dialog.dismiss();
                    queryVisibleCaches();
                }).show();
    }

    /**
     * Maps a pin's status flags and custom-rule number to a frame colour through
     * MarkingPreferences; cachedFrameColor stores the result per flag combination.
     */
    private int pinFrameColor(Pin p) {
        return MarkingPreferences.mapFrameColor(this, p.found(), p.archived(), p.disabled(), p.owned(), p.userFlag(), p.customRule());
    }

    /** Dark outline drawn around every marker frame and legend swatch. */
    private int readableFrameEdge(int color) {
        return 0xFF202020;
    }

    /** Shows the marker frame colours, including the enabled custom rules. */
    private void showMapLegend() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        legendRow(box, getString(R.string.legend_unavailable), MarkingPreferences.color(this, "unavailable"));
        legendRow(box, getString(R.string.legend_owned), MarkingPreferences.color(this, "owned"));
        legendRow(box, getString(R.string.filter_marking_userflag), MarkingPreferences.color(this, "flagged"));
        // Starts empty so the rule descriptions work even when the database cannot be read.
        List<GsakDatabase.CustomRuleField> fields = new ArrayList<>();
        String database = getIntent().getStringExtra("database");
        if (database != null) {
            try (GsakDatabase db = new GsakDatabase(new File(database))) {
                fields = db.customRuleFields();
            } catch (Exception ignored) {
                // Without readable custom fields the rules are described without them.
            }
        }
        // Only enabled rules get a row, in the order MarkingPreferences returns them.
        for (MarkingPreferences.Rule rule : MarkingPreferences.rules(this)) {
            if (rule.enabled()) legendRow(box,
                    MarkingPreferences.ruleDescription(this, rule, fields), rule.color());
        }
        legendFoundRow(box);
        LegendDialog.show(this, R.string.map_legend, box, null);
    }

    /** The smiley represents found caches, unlike the square colour swatches. */
    private void legendFoundRow(LinearLayout box) {
        TextView row = new TextView(this);
        row.setText(R.string.found);
        row.setTextSize(16);
        row.setTextColor(getColor(R.color.app_on_surface));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, 0, 0, 0);
        row.setMinimumHeight(dp(28));
        Drawable smiley = ContextCompat.getDrawable(this, R.drawable.cache_found_smiley);
        if (smiley != null) smiley.setBounds(0, 0, dp(28), dp(28));
        row.setCompoundDrawables(smiley, null, null, null);
        row.setCompoundDrawablePadding(dp(12));
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l.bottomMargin = dp(8);
        box.addView(row, l);
    }

    private void legendRow(LinearLayout box, String text, int color) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(16);
        row.setTextColor(getColor(R.color.app_on_surface));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, 0, 0, 0);
        row.setMinimumHeight(dp(28));
        GradientDrawable edge = new GradientDrawable();
        edge.setShape(GradientDrawable.RECTANGLE);
        edge.setColor(readableFrameEdge(color));
        edge.setCornerRadius(dp(2));
        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.RECTANGLE);
        fill.setColor(color);
        fill.setCornerRadius(dp(2));
        Drawable cache = ContextCompat.getDrawable(this, R.drawable.cache_new_traditionel);
        // Three layers: the outline, the fill inset by 0.75 dp so the outline shows as a thin
        // edge, and the cache icon inset by 2.5 dp.
        LayerDrawable swatch = new LayerDrawable(new Drawable[]{edge, fill, cache});
        float density = getResources().getDisplayMetrics().density;
        // Insets are rounded to whole pixels; at density 2 they are 2 px for the edge and 5 px for
        // the icon.
        int edgeInset = Math.round(0.75F * density);
        int iconInset = Math.round(2.5F * density);
        swatch.setLayerInset(1, edgeInset, edgeInset, edgeInset, edgeInset);
        swatch.setLayerInset(2, iconInset, iconInset, iconInset, iconInset);
        swatch.setBounds(0, 0, dp(28), dp(28));
        row.setCompoundDrawables(swatch, null, null, null);
        row.setCompoundDrawablePadding(dp(12));
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        l.bottomMargin = dp(8); box.addView(row, l);
    }

    private void chooseMap() {
        // The country extra lets the map picker start from the cache's country; an empty pick
        // shows the no-maps status.
        MapSelection.show(this, getIntent().getStringExtra("country"), uris -> {
            if (uris.isEmpty()) status.setText(R.string.no_maps);
            else openMaps(uris, null);
        });
    }

    /** Activates a freshly downloaded map and opens it around the cache. */
    private void showDownloadedMap(Uri downloaded) {
        MapCoverage.activate(this, downloaded);
        // A bundle in saved-state format, so openMaps centers on the cache at zoom 15; missing
        // coordinates become 0.
        Bundle center = new Bundle();
        center.putDouble("mapLat", getIntent().getDoubleExtra("latitude", 0d));
        center.putDouble("mapLon", getIntent().getDoubleExtra("longitude", 0d));
        center.putByte("mapZoom", (byte) 15);
        // With a target, the map is fitted to own position and target once both are known.
        fitTargetPending = hasTarget();
        openMaps(MapSelection.selected(this), center);
    }

    /** Waits for a running download by its URL instead of showing a failure. */
    void awaitDownloadedMap(String root, String url) {
        // Both root and URL are needed to ask the download service for the result.
        if (root == null || url == null) return;
        pendingDownloadRoot = root; pendingDownloadUrl = url; pendingDownloadSince = SystemClock.elapsedRealtime();
        status.setText(R.string.checking_download);
        // Removing first keeps only one poll chain running.
        main.removeCallbacks(downloadPoll);
        main.post(downloadPoll);
    }

    /** Polls the download service until the pending download finishes, fails or stops. */
    private void checkPendingDownload() {
        // Returns while a coverage check from an earlier poll is still in flight.
        if (destroyed || pendingDownloadRoot == null || pendingDownloadUrl == null || checkingPendingDownload) return;
        // The code treats "ERROR" as failure, an empty result as still running, and any other
        // value as the URI of the finished map.
        String result = MapDownloadService.result(this, pendingDownloadRoot, pendingDownloadUrl);
        if ("ERROR".equals(result)) {
            pendingDownloadUrl = null; pendingDownloadRoot = null;
            status.setText(R.string.download_retry_help);
            return;
        }
        if (!result.isEmpty()) {
            checkingPendingDownload = true;
            Uri uri = Uri.parse(result);
            double latitude = getIntent().getDoubleExtra("latitude", Double.NaN);
            double longitude = getIntent().getDoubleExtra("longitude", Double.NaN);
            // The coverage test reads the map file, so it runs on the worker and reports back to
            // the UI thread.
            worker.execute(() -> {
                // Missing cache coordinates default to NaN, which makes the map count as unusable.
                boolean usable = Double.isFinite(latitude) && Double.isFinite(longitude)
                        && MapCoverage.contains(this, uri, latitude, longitude);
                main.post(() -> {
                    checkingPendingDownload = false;
                    if (destroyed) return;
                    pendingDownloadUrl = null; pendingDownloadRoot = null;
                    if (usable) showDownloadedMap(uri);
                    else status.setText(R.string.downloaded_map_unusable);
                });
            });
            return;
        }
        MapDownloadService.Snapshot current = MapDownloadService.snapshot();
        // An inactive service within the first 5000 ms of waiting keeps polling; after that it
        // counts as interrupted.
        if (!current.active() && SystemClock.elapsedRealtime() - pendingDownloadSince > 5000L) {
            pendingDownloadUrl = null; pendingDownloadRoot = null;
            status.setText(R.string.download_interrupted);
            return;
        }
        status.setText(current.status().isBlank() ? getString(R.string.checking_download) : current.status());
        // Polls every 500 ms, showing the service status text when it has one.
        main.postDelayed(downloadPoll, 500L);
    }

    /** Produces a fast local prompt and separately allows a cached file size to follow later. */
    private void ensureCountryMap(Bundle state, boolean open) {
        // With a cache coordinate the saved selection is checked, otherwise the selected maps.
        List<Uri> selected = getIntent().hasExtra("latitude") ? MapSelection.saved(this) : MapSelection.selected(this);
        // Without a cache coordinate no country lookup is needed: open the selection, or ask for a
        // map when it is empty.
        if (!getIntent().hasExtra("latitude")) {
            if (open) {
                if (selected.isEmpty()) chooseMap();
                else openMaps(selected, state);
            }
            return;
        }
        double latitude = getIntent().getDoubleExtra("latitude", 0d);
        double longitude = getIntent().getDoubleExtra("longitude", 0d);
        String code = getIntent().getStringExtra("code");
        String suppliedCountry = getIntent().getStringExtra("country");
        // Only the newest lookup may act on its result; setActiveCache calls this with open false,
        // which can still prompt for a download.
        int task = ++coverageGeneration;
        if (open) status.setText(R.string.map_loading);
        worker.execute(() -> resolveCountry(open, suppliedCountry, code, selected, latitude, longitude, task, state));
    }

    private void resolveCountry(boolean open, String suppliedCountry, String code, List<Uri> selected,
                                double latitude, double longitude, int task, Bundle state) {
        try {
            long lookupStarted = SystemClock.elapsedRealtime();
            // The supplied country is used only when opening; otherwise the country and region
            // come from the database entry for the cache code.
            CacheCountry.Place place = open && suppliedCountry != null && !suppliedCountry.isBlank()
                    ? new CacheCountry.Place(suppliedCountry, getIntent().getStringExtra("region"))
                    : CacheCountry.place(new File(getIntent().getStringExtra("database")), code);
            String country = place.country();
            String region = place.region();
            long countryReady = SystemClock.elapsedRealtime();
            boolean covered = false;
            // A selected map counts only if it belongs to the country or region and also contains
            // the cache point.
            for (Uri uri : selected) if (MapMetadata.belongsTo(this, uri, country, region)
                    && MapCoverage.contains(this, uri, latitude, longitude)) { covered = true; break; }
            long selectedReady = SystemClock.elapsedRealtime();
            // A selection that already covers the cache needs no search for other local maps.
            List<Uri> available = covered ? List.of() : MapCoverage.matchingLocal(this, latitude, longitude, country, region);
            long localReady = SystemClock.elapsedRealtime();
            final boolean alreadyCovered = covered;
            // Only an already cached size is used here; an unknown size is fetched in the background below.
            String cachedSize = !covered && available.isEmpty() && country != null && !country.isBlank()
                    ? MapCatalog.cachedSizeSuffix(this, country, region) : "";
            long sizeReady = SystemClock.elapsedRealtime();
            // Debug log of the time spent in each lookup stage.
            Log.d("CacheDB-map-open", "country=" + (countryReady - lookupStarted) + "ms selected="
                    + (selectedReady - countryReady) + "ms local=" + (localReady - selectedReady)
                    + "ms size=" + (sizeReady - localReady) + "ms");
            AtomicReference<AlertDialog> prompt = new AtomicReference<>();
            main.post(() -> {
                // Dropped when the activity is gone or a newer lookup started.
                if (destroyed || task != coverageGeneration) return;
                // Stored so chooseMap can offer maps of this country.
                getIntent().putExtra("country", country);
                if (alreadyCovered) { if (open) openMaps(selected, state); return; }
                // The first matching local map is activated and the saved selection, now including
                // it, is opened.
                if (!available.isEmpty()) { MapCoverage.activate(this, available.get(0)); openMaps(MapSelection.saved(this), state); return; }
                // The selection is opened even without coverage, and the download question below
                // can still appear.
                if (open) {
                    if (!selected.isEmpty()) openMaps(selected, state);
                    else status.setText(R.string.no_maps);
                }
                // Without a known country there is nothing to offer for download; an empty
                // selection falls back to the map picker.
                if (country == null || country.isBlank()) { if (open && selected.isEmpty()) chooseMap(); return; }
                String key = country + "|" + latitude + "|" + longitude;
                // A question already answered or cancelled for this country and position is not
                // asked again.
                if (key.equals(handledCountryTarget)) return;
                AlertDialog question = new AppDialogBuilder(this)
                        .setMessage(getString(R.string.download_country_question, CountryMapNames.displayName(this, country)) + cachedSize)
                        .setNegativeButton(R.string.notice_no, (dialog, which) -> handledCountryTarget = key)
                        .setOnCancelListener(dialog -> handledCountryTarget = key)
                        .setPositiveButton(R.string.notice_yes, (dialog, which) -> {
                            handledCountryTarget = key;
                            countryDownload.launch(new Intent(this, AutoMapDownloadActivity.class)
                                    .putExtra("country", country)
                                    .putExtra("region", region)
                                    .putExtra("latitude", latitude)
                                    .putExtra("longitude", longitude));
                        })
                        .create();
                // Kept so the size prefetch thread can update the text of the shown question.
                prompt.set(question);
                question.show();
            });
            // Same condition as for the cached size above: only when no map covers the cache and a
            // country is known.
            if (!covered && available.isEmpty() && country != null && !country.isBlank()) {
                Thread prefetch = new Thread(() -> {
                    // Without a cached size the size is fetched and, if positive, written into the
                    // question if it is still showing for this lookup; with a cached size the
                    // download data is only prefetched.
                    if (cachedSize.isEmpty()) {
                        long size = AutoMapDownloadActivity.prefetchSize(this, country, region);
                        if (size > 0) {
                            String label = AutoMapDownloadActivity.promptLabel(this, country, region);
                            main.post(() -> {
                                AlertDialog question = prompt.get();
                                if (!destroyed && task == coverageGeneration && question != null && question.isShowing())
                                    question.setMessage(getString(R.string.download_country_question, label) + MapDownloadActivity.promptSize(this, size));
                            });
                        }
                    } else AutoMapDownloadActivity.prefetch(this, country, region);
                }, "map-single-file-prefetch");
                // A daemon thread does not keep the process alive.
                prefetch.setDaemon(true);
                prefetch.start();
            }
        } catch (Throwable ignored) {
            // On any failure the selection is opened if it has maps; otherwise the map error is
            // shown.
            main.post(() -> {
                if (destroyed || task != coverageGeneration) return;
                if (open && !selected.isEmpty()) openMaps(selected, state);
                else status.setText(R.string.map_error);
            });
        }
    }

    private void openMaps(List<Uri> uris, Bundle state) {
        // Raising the generation makes results of earlier calls close their stores unused.
        int task = ++mapGeneration; status.setText(R.string.map_loading);
        worker.execute(() -> {
            // Overlapping map files are merged into one data store with duplicate features
            // removed.
            MultiMapDataStore opened = new MultiMapDataStore(MultiMapDataStore.DataPolicy.DEDUPLICATE);
            try {
                // Make sure the POI data of the requested maps is analyzed; the result
                // fingerprints the persistent tile cache below.
                String mapFingerprint = PoiPreferences.ensureAnalyzed(this, uris);
                for (Uri uri : uris) {
                    InputStream input = getContentResolver().openInputStream(uri);
                    // MapFile needs a FileInputStream; a content URI not backed by a local file is
                    // closed and rejected with an error.
                    if (!(input instanceof FileInputStream)) {
                        if (input != null) input.close();
                        throw AppError.argument(R.string.error_map_needs_a_seekable_local_file);
                    }
                    opened.addMapDataStore(new MapFile((FileInputStream) input), false, false);
                }
                MultiMapDataStore ready = opened;
                main.post(() -> {
                    // A newer open or a destroyed activity discards this store.
                    if (destroyed || task != mapGeneration) { ready.close(); return; }
                    try {
                        // Keeps the previous center and zoom across a reopen; without a map the
                        // zoom starts at 12.
                        LatLong previous = map == null ? null
                                : map.getModel().mapViewPosition.getCenter();
                        double zoom = map == null ? 12d : map.getModel().mapViewPosition.getZoom();
                        // Removes the old map, its overlays and controls before the new views are
                        // built.
                        closeMap();
                        map = new MapView(this);
                        map.setBuiltInZoomControls(false);
                        // Pinch zoom and the scale bar are handled by this activity's own overlays.
                        map.getTouchGestureHandler().setScaleEnabled(false);
                        map.setMapScaleBar(null);
                        // The scale bar gets its own dimension tied to the upright frame, since
                        // the MapView may sit in a larger rotated square.
                        overlayScaleDimension = new MapViewDimension();
                        if (frame.getWidth() > 0 && frame.getHeight() > 0) {
                            overlayScaleDimension.setDimension(new Dimension(frame.getWidth(), frame.getHeight()));
                        }
                        overlayScaleBar = new ContinuousMapScaleBar(map.getModel().mapViewPosition, overlayScaleDimension,
                                AndroidGraphicFactory.INSTANCE, map.getModel().displayModel);
                        overlayScaleBar.setVisible(true);
                        // Lifts the scale bar above the 47 dp control row.
                        overlayScaleBar.setMarginVertical(dp(60));
                        String tileKey = PoiPreferences.tileFingerprint(this, mapFingerprint);
                        // Size the tile cache for the square layer used when the map is rotated.
                        int side = MapLayerGeometry.coveringSquareSide(
                                Math.max(frame.getWidth(), getResources().getDisplayMetrics().widthPixels),
                                Math.max(frame.getHeight(), getResources().getDisplayMetrics().heightPixels));
                        // The tile cache is sized for the square covering the frame or the screen,
                        // and is persistent only with a non-empty fingerprint. Persisted tiles are
                        // purged when the fingerprint differs from the one stored under "render";
                        // an empty fingerprint purges on every open and stores nothing.
                        TileCache cache = AndroidUtil.createTileCache(this, "offline-persistent",
                                map.getModel().displayModel.getTileSize(), side, side,
                                map.getModel().frameBufferModel.getOverdrawFactor(), !tileKey.isEmpty());
                        // Purge persisted tiles whenever the map and POI fingerprint changed.
                        if (tileKey.isEmpty() || !tileKey.equals(getSharedPreferences("map_tile_cache", MODE_PRIVATE)
                                .getString("render", ""))) { cache.purge(); if (!tileKey.isEmpty())
                            getSharedPreferences("map_tile_cache", MODE_PRIVATE).edit()
                                    .putString("render", tileKey).apply(); }
                        TileRendererLayer layer = new TileRendererLayer(cache, ready,
                                map.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
                        layer.setXmlRenderTheme(GsakRenderTheme.create(this));
                        map.getLayerManager().getLayers().add(layer);
                        // The map and the markers share this layer so they rotate together; the
                        // HUD, scale bar and controls are added to the frame and stay upright.
                        mapLayer = new FrameLayout(this);
                        // A rotated map needs a square layer large enough to cover every corner.
                        int layerSize = MapLayerGeometry.coveringSquareSide(frame.getWidth(), frame.getHeight());
                        FrameLayout.LayoutParams layerParams = rotateMap && layerSize > 0
                                ? new FrameLayout.LayoutParams(layerSize, layerSize, Gravity.CENTER)
                                : new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        Gravity.CENTER);
                        frame.addView(mapLayer, layerParams);
                        mapLayer.addView(map, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                        // Each new map size resizes the square layer in rotating mode, reapplies
                        // the rotation and requeries when the width or height changed.
                        map.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                if (right <= left || bottom <= top) return;
                                if (rotateMap) sizeMapLayer();
                                applyMapRotation(true);
                                if (pins != null && (right - left != oldRight - oldLeft
                                        || bottom - top != oldBottom - oldTop)) queryVisibleCaches();
                            }
                        });
                        // Pins lie above the MapView inside the rotated layer, so they share its
                        // transform.
                        pins = new Pins(); mapLayer.addView(pins,
                                new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT));
                        hud = new MapHud();
                        frame.addView(hud, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                        scaleOverlay = new ScaleOverlay();
                        frame.addView(scaleOverlay, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                        addMapControls();
                        // A confirmed single tap opens the marker menu near the finger, and a
                        // double tap zooms in one level around it.
                        GestureDetector taps = new GestureDetector(
                                this, new GestureDetector.SimpleOnGestureListener() {
                            @Override public boolean onDown(MotionEvent e) { return true; }
                            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                                if (pins != null) pins.openAt(e.getX(), e.getY()); return true; }
                            @Override public boolean onDoubleTap(MotionEvent e) {
                                zoomAt(1, e.getX(), e.getY()); return true; }
                        });
                        map.setOnTouchListener((v, event) -> onMapTouch(event, taps));
                        BoundingBox bounds = ready.boundingBox();
                        // Evaluated before initialCenter is cleared below.
                        boolean openingFromList = initialCenter && state == null && getIntent().getBooleanExtra("fromCacheList", false);
                        LatLong center = previous;
                        // A saved state wins over every other start position; its exact fractional
                        // zoom is preferred over the whole-level byte.
                        if (state != null && state.containsKey("mapLat")) {
                            center = new LatLong(state.getDouble("mapLat"), state.getDouble("mapLon"));
                            zoom = state.containsKey("mapZoomExact") ? state.getDouble("mapZoomExact") : state.getByte("mapZoom");
                        } else if (initialCenter && getIntent().hasExtra("latitude")) {
                            // Start on the cache and fit it together with the own position once both are known.
                            center = new LatLong(getIntent().getDoubleExtra("latitude", 0d), getIntent().getDoubleExtra("longitude", 0d));
                            zoom = 15d;
                            fitTargetPending = true;
                        } else if (initialCenter && displayPosition() != null) {
                            // Without a cache, start on the own position.
                            Location shown = displayPosition();
                            center = new LatLong(shown.getLatitude(), shown.getLongitude());
                            zoom = 15d;
                            centerOnFirstLocation = false;
                        } else if (initialCenter) {
                            SharedPreferences p = getSharedPreferences("map_views", MODE_PRIVATE);
                            String k = mapViewKey();
                            // The view is stored as raw double bits in onStop, so it is read back
                            // with longBitsToDouble.
                            if (p.contains(k + "_lat")) {
                                center = new LatLong(Double.longBitsToDouble(p.getLong(k + "_lat", 0L)),
                                        Double.longBitsToDouble(p.getLong(k + "_lon", 0L)));
                                zoom = p.contains(k + "_zoom_exact")
                                        ? Double.longBitsToDouble(p.getLong(k + "_zoom_exact", 0L))
                                        : p.getInt(k + "_zoom", 12);
                            }
                        }
                        if (center == null && displayPosition() != null) {
                            // Fall back to the own position when nothing else gave a center.
                            Location shown = displayPosition();
                            center = new LatLong(shown.getLatitude(), shown.getLongitude());
                            centerOnFirstLocation = false;
                        }
                        // With no center, or when no cache coordinate is given and the center lies
                        // outside the opened maps, the map starts at the center of their bounds at
                        // zoom 9.
                        if (center == null || (!getIntent().hasExtra("latitude") && !bounds.contains(center))) {
                            center = bounds.getCenterPoint(); zoom = 9d;
                        }
                        // Opening from the list zooms out three levels, for example 15 to 12, not
                        // below 0.
                        if (openingFromList) zoom = Math.max(0d, zoom - 3d);
                        initialCenter = false;
                        map.setCenter(center);
                        map.getModel().mapViewPosition.setZoom(zoom, false);
                        // If the fit cannot run yet, it is retried on each map layout until it
                        // succeeds or a fix has done it.
                        if (fitTargetPending && !fitMeAndTarget()) {
                            map.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    if (!fitTargetPending || fitMeAndTarget()) {
                                        fitTargetPending = false; view.removeOnLayoutChangeListener(this);
                                    }
                                }
                            });
                        } else fitTargetPending = false;
                        map.getModel().mapViewPosition.addObserver(observer); observing = true;
                        // A query needs a laid-out map; otherwise it waits for the first layout
                        // with a non-zero size and runs only if this map is still current.
                        if (map.getWidth() > 0 && map.getHeight() > 0) queryVisibleCaches();
                        else map.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override public void onLayoutChange(View v,int l,int t,int r,int b,int ol,int ot,int orr,int ob) {
                                if (r > l && b > t) { v.removeOnLayoutChangeListener(this);
                                    if (!destroyed && v == map) queryVisibleCaches(); }
                            }
                        });
                    } catch (Exception e) { closeMap(); ready.close(); status.setText(R.string.map_error); }
                });
            } catch (Throwable ignored) {
                // The partly built store is closed; only the newest open shows the error.
                opened.close(); main.post(() -> { if (!destroyed && task == mapGeneration) status.setText(R.string.map_error); });
            }
        });
    }

    /**
     * Turns the query region around the visible frame into latitude and longitude, falling back to
     * the map's own bounding box before Pins can project.
     */
    private BoundingBox visibleBoundingBox() {
        Pins.Projection projection = pins == null ? null : pins.projection();
        if (projection == null) return map.getBoundingBox();
        long size = projection.mapSize();
        int screenWidth = frame.getWidth() > 0 ? frame.getWidth() : map.getWidth();
        int screenHeight = frame.getHeight() > 0 ? frame.getHeight() : map.getHeight();
        // Rotated or still-turning layers need different bounds than a north-up one; rotateMap
        // alone, or a layer more than 0.1 degree from zero, selects the rotated case.
        MapLayerGeometry.Bounds view = MapLayerGeometry.queryBounds(screenWidth, screenHeight,
                map.getWidth(), map.getHeight(), rotateMap || mapLayer != null
                        && Math.abs(MapHeadingMotion.shortestDelta(mapLayer.getRotation(), 0f)) > 0.1f,
                dp(48));
        // Rows are clamped to the world's pixel range before conversion to latitude.
        double top = Math.max(0d, Math.min(size, projection.originY() + view.top()));
        double bottom = Math.max(0d, Math.min(size, projection.originY() + view.bottom()));
        double south = MercatorProjection.pixelYToLatitude(bottom, size);
        double north = MercatorProjection.pixelYToLatitude(top, size);
        double left = projection.originX() + view.left();
        double right = projection.originX() + view.right();
        // When the span crosses the world's left or right edge, the full longitude range is used;
        // with map size 1024 and left at -20 px, west is -180 and east 180.
        double west = left < 0 || right > size
                ? -180d : MercatorProjection.pixelXToLongitude(left, size);
        double east = left < 0 || right > size
                ? 180d : MercatorProjection.pixelXToLongitude(right, size);
        return new BoundingBox(south, west, north, east);
    }

    private void queryVisibleCaches() {
        // Runs only with a laid-out map.
        if (map == null || map.getWidth() == 0) return;
        main.removeCallbacks(query);
        // The new generation makes every earlier request or in-flight result stale. The quick-flag
        // setting is read from preferences rather than from the field.
        QueryRequest request = new QueryRequest(visibleBoundingBox(), ++queryGeneration, mapGeneration,
                getIntent().getStringExtra("index"), getIntent().getStringExtra("database"), FilterPreferences.load(this),
                getSharedPreferences("cachedb", MODE_PRIVATE).getBoolean("quick_userflag_only", false),
                showAllWaypoints, getIntent().getStringExtra("code"));
        // The newest request replaces any waiting one; when a runner is already scheduled it picks
        // this request up.
        synchronized (queryLock) { pendingQuery = request; if (queryScheduled) return; queryScheduled = true; }
        worker.execute(this::runPendingQuery);
    }

    private void updateVisibleCount() {
        if (pins == null) return;
        int count = pins.visibleCacheCount();
        lastVisibleCountMs = SystemClock.uptimeMillis();
        String text = count == 1 ? getString(R.string.map_count_one) : getString(R.string.map_count, count);
        // The text is set only when it changed, avoiding a relayout of the status line.
        if (!text.contentEquals(status.getText())) status.setText(text);
    }

    private void queueRotationFrame() {
        if (rotationFrameQueued) return;
        rotationFrameQueued = true;
        // About one frame at 60 Hz.
        main.postDelayed(rotationFrame, 16L);
    }

    private void finishMapRotation() {
        main.removeCallbacks(rotationFrame);
        rotationFrameQueued = false;
        lastMapRotationMs = 0L;
        if (!rotateMap && mapLayer != null) {
            // North-up mode: snap the layer back to exactly zero.
            mapRotationTarget = 0f;
            mapLayer.setRotation(0f);
        }
        updateVisibleCount();
    }

    /** Rotation needs a square layer large enough for every viewport corner. */
    private void sizeMapLayer() {
        if (mapLayer == null || frame.getWidth() <= 0 || frame.getHeight() <= 0) return;
        // The square must cover the frame at any rotation.
        int size = MapLayerGeometry.coveringSquareSide(frame.getWidth(), frame.getHeight());
        FrameLayout.LayoutParams old = (FrameLayout.LayoutParams) mapLayer.getLayoutParams();
        if (old != null && old.width == size && old.height == size) return;
        mapLayer.setLayoutParams(new FrameLayout.LayoutParams(
                size, size, Gravity.CENTER));
    }

    private void refreshMapHeading() {
        // The sensor heading is passed only once known; otherwise NaN lets headingSource decide
        // from fixes alone.
        mapHeading = headingSource.heading(headingKnown ? heading : Float.NaN, SystemClock.elapsedRealtimeNanos());
        mapHeadingKnown = Float.isFinite(mapHeading);
        // Without a known heading only north-up mode may update the layer.
        if (mapHeadingKnown || !rotateMap) applyMapRotation(false);
    }

    /** Schedules only the shortest mathematical path to the selected orientation. */
    private void applyMapRotation(boolean force) {
        if (map == null || mapLayer == null || map.getWidth() <= 0 || map.getHeight() <= 0
                || (rotateMap && !mapHeadingKnown)) return;
        // The layer turns opposite to the heading so the heading points up.
        float desired = rotateMap ? -mapHeading : 0f;
        float current = mapLayer.getRotation();
        // selectTarget receives the current angle, the previous target and the desired angle and
        // returns the angle to ease toward.
        mapRotationTarget = MapHeadingMotion.selectTarget(current, mapRotationTarget, desired, force);
        if (!force && Math.abs(MapHeadingMotion.shortestDelta(current, mapRotationTarget)) < 0.1f) return;
        // A new motion resets frame timing and picks an easing time for the distance to cover.
        if (!rotationFrameQueued) {
            lastMapRotationMs = 0L;
            mapRotationEasingMs = MapHeadingMotion.easingMillis(current, mapRotationTarget);
        } else if (Math.abs(MapHeadingMotion.shortestDelta(current, mapRotationTarget)) > 6.0f) {
            // A large jump during a running rotation switches to the short easing.
            mapRotationEasingMs = 90L;
        }
        queueRotationFrame();
    }

    private void runPendingQuery() {
        // The slot is emptied under the lock so a request arriving later is seen in the check
        // below.
        QueryRequest request; synchronized (queryLock) { request = pendingQuery; pendingQuery = null; }
        // Requests overtaken by a newer query or a newer map are skipped.
        if (request != null && !destroyed && request.generation() == queryGeneration && request.mapGeneration() == mapGeneration)
            loadVisibleCaches(request);
        // Checked under the same lock queryVisibleCaches uses, so a request either sees
        // queryScheduled set and is picked up here, or schedules its own runner after this one
        // ends.
        synchronized (queryLock) {
            if (pendingQuery != null && !destroyed) worker.execute(this::runPendingQuery);
            else queryScheduled = false;
        }
    }

    private void loadVisibleCaches(QueryRequest request) {
        int task = request.generation();
        File source = new File(request.database());
        // A fixed copy of the rules goes into the key, so a later rule change makes a different
        // key.
        List<MarkingPreferences.Rule> rules = List.copyOf(MarkingPreferences.rules(this));
        // The key includes the database file stamp and the index revision, so any change of either
        // forces a reload.
        MapDataKey key = new MapDataKey(request.database(), request.index(), DirectDatabase.fileStamp(source),
                MapDataIndex.revision(source), request.filter(), request.markingsOnly(), rules);
        try {
            // Data loaded earlier under this key is reused from the recent set.
            if (!key.equals(mapDataKey) && recentMapData.containsKey(key)) {
                mapData = recentMapData.get(key);
                mapDataKey = key;
            }
            if (!key.equals(mapDataKey)) {
                List<Pin> caches = new ArrayList<>(), waypoints = new ArrayList<>();
                // The database and the index are opened read-only; the index is also attached to
                // the database connection so the cache query can join it.
                try (SQLiteDatabase db = SQLiteDatabase.openDatabase(request.database(), null, SQLiteDatabase.OPEN_READONLY);
                     SQLiteDatabase index = SQLiteDatabase.openDatabase(request.index(), null, SQLiteDatabase.OPEN_READONLY)){
                    // Attached under the schema name search_index used in the FROM clause below.
                    db.execSQL("ATTACH DATABASE " + DatabaseUtils.sqlEscapeString(request.index()) + " AS search_index");
                    // With a current index, name, type and coordinates come from the index table S
                    // and waypoints from its map_waypoints table; otherwise both come from the
                    // database's own tables.
                    boolean current = MapDataIndex.isCurrent(index, source);
                    List<String> conditions = new ArrayList<>(), args = new ArrayList<>();
                    FilterPreferences.addCondition(request.filter(), conditions, args,
                            request.markingsOnly() ? GsakDatabase.allMarkingsCondition(db, rules) : null,
                            GsakDatabase.selectedMarkingsCondition(db, rules, request.filter().markings()));
                    // All filter conditions are joined with AND; no conditions gives no WHERE
                    // clause.
                    String filterSql = conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
                    String prefix = current ? "S" : "C";

                    String sql = "SELECT " + prefix
                            + ".Code,"
                            + prefix
                            + ".Name,"
                            + prefix
                            + ".CacheType,"
                            + prefix
                            + ".Latitude,"
                            + prefix
                            + ".Longitude,C.HasCorrected,C.Found,C.Difficulty,C.Terrain,C.Container,"
                            + CACHE_STATUS_COLUMNS
                            + ","
                            + GsakDatabase.customRuleExpression(db, rules)
                            + (current
                            ? " FROM search_index.cache_search S JOIN Caches C ON C.Code=S.Code"
                            : " FROM Caches C")
                            + filterSql
                            + " ORDER BY C.Code";

                    // Codes of the caches that passed the filter, used to keep only waypoints
                    // whose parent passed.
                    Set<String> eligible = new HashSet<>();
                    try (Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
                        while (c.moveToNext()) {
                            Pin pin = pinFrom(c);
                            caches.add(pin);
                            eligible.add(pin.code());
                        }
                    }

                    String waypointSql = current
                            ? "SELECT cCode,cName,cType,cLat,cLon,cParent FROM map_waypoints ORDER BY cParent,cCode"
                            : "SELECT cCode,cName,cType,cLat,cLon,cParent FROM Waypoints ORDER BY cParent,cCode";
                    // Waypoints come from the index connection when it is current, otherwise from
                    // the database connection.
                    Cursor w = (current ? index : db).rawQuery(waypointSql, null);

                    try {
                        while (w.moveToNext()) {
                            // Without filter conditions every waypoint is kept.
                            if (!conditions.isEmpty() && !eligible.contains(w.getString(5)))
                                continue;
                            // Waypoints get their parent code from column 5 and no status flags.
                            waypoints.add(new Pin(w.getString(0), w.getString(1), w.getString(2),
                                    new LatLong(w.getDouble(3), w.getDouble(4)), true, w.getString(5),
                                    false, false, 0d, 0d, "",
                                    false, false, false, false, 0, 0));
                        }
                    } finally {
                        w.close();
                    }
                }
                // The stamp and revision are read again after reading; if either changed, this
                // result may mix old and new rows and is dropped.
                if (!key.stamp().equals(DirectDatabase.fileStamp(source))
                        || key.revision() != MapDataIndex.revision(source)) {
                    // The database changed while it was read; drop this result and query again.
                    mapDataKey = null;
                    mapDataReady = false;
                    main.post(() -> {
                        if (!destroyed && request.mapGeneration() == mapGeneration) queryVisibleCaches();
                    });
                    return;
                }
                mapData = new MapData(List.copyOf(caches), List.copyOf(waypoints));
                mapDataKey = key;
                // LinkedHashMap keeps insertion order, so removing the first key evicts the oldest
                // set once more than two are held.
                recentMapData.put(key, mapData);
                while (recentMapData.size() > 2) recentMapData.remove(recentMapData.keySet().iterator().next());
            }
            // Set even when the data came from the recent set, so the observer stops scheduling
            // queries.
            mapDataReady = true;
            // MapData.view filters the waypoints and puts the active cache last so it is drawn on
            // top.
            MapViewData result = mapData.view(request.allWaypoints(), request.selected());
            // A newer request or map makes this result stale before any icons are built.
            if (task != queryGeneration || request.mapGeneration() != mapGeneration) return;
            // Prepare the marker icons on the worker thread.
            for (Pin pin : result.pins()) if (!pin.waypoint()) ensureIcon(pin);
            // Icons were built first so the first draw has them; the checks are repeated on the UI
            // thread.
            main.post(() -> {
                if (!destroyed && task == queryGeneration && request.mapGeneration() == mapGeneration && pins != null) {
                    pins.values = result.pins(); pins.spatial = result.spatial();
                    pins.icons = iconCache;
                    pins.loadedQuickFlag = request.markingsOnly();
                    String active = getIntent().getStringExtra("code");
                    // An active cache found in the result refreshes the toolbar title and
                    // subtitle.
                    for (Pin pin : result.pins()) if (!pin.waypoint() && pin.code().equals(active)) { showActiveCache(pin); break; }
                    pins.invalidate(); updateVisibleCount();
                }
            });
        } catch (Exception e) { mapDataKey=null; mapDataReady=false; main.post(() -> showDatabaseError(task, request)); }
    }

    /**
     * Shown only for the newest query of the current map.
     */
    private void showDatabaseError(int task, QueryRequest request) { if (!destroyed && task == queryGeneration && request.mapGeneration() == mapGeneration) status.setText(R.string.database_error); }

    private void ensureIcon(Pin pin) {
        // Found caches share one smiley icon whatever their type.
        String key = pin.found() ? "__FOUND__" : pin.type();
        int id = pin.found() ? R.drawable.cache_found_smiley : CacheIcons.resourceFor(pin.type());
        // A type without an icon resource gets no entry; drawPin then draws no sprite for it, only
        // the corrected badge when set.
        if (id != 0) iconCache.computeIfAbsent(key, ignored -> drawableBitmap(id));
    }

    private static Pin pinFrom(Cursor c) {
        // Columns 15 and 14 are passed in this order to match Pin's customRule and favoritePoints
        // fields.
        return new Pin(c.getString(0), c.getString(1), c.getString(2),
                new LatLong(c.getDouble(3), c.getDouble(4)), false, c.getString(0),
                c.getInt(5) != 0, c.getInt(6) != 0, c.getDouble(7), c.getDouble(8), c.getString(9),
                c.getInt(10) != 0, c.getInt(11) != 0, c.getInt(12) != 0, c.getInt(13) != 0, c.getInt(15), c.getInt(14));
    }

    private void refreshPin(String code) {
        // Re-reads one cache after a log was written, always from the Caches table, with the same
        // column layout as pinFrom, and tests it against the current filter. On the UI thread a
        // passing cache replaces its old pin; otherwise the cache and its waypoints are removed,
        // and if it was the active cache its active and target extras are cleared and the title
        // reverts. A new query started in between discards the result.
        int generation=queryGeneration; worker.execute(()->{ try(SQLiteDatabase db= SQLiteDatabase.openDatabase(getIntent().getStringExtra("database"), null, SQLiteDatabase.OPEN_READONLY); Cursor row = db.rawQuery("SELECT Code,Name,CacheType,Latitude,Longitude,HasCorrected,Found,Difficulty,Terrain,Container,C.Archived,C.TempDisabled,C.IsOwner,C.UserFlag,C.FavPoints," + GsakDatabase.customRuleExpression(db, MarkingPreferences.rules(this)) + " FROM Caches C WHERE Code=?", new String[]{code})){ if(!row.moveToFirst())return; Pin changed=new Pin(row.getString(0),row.getString(1),row.getString(2),new LatLong(row.getDouble(3),row.getDouble(4)),false,row.getString(0),row.getInt(5)!=0,row.getInt(6)!=0,row.getDouble(7),row.getDouble(8),row.getString(9),row.getInt(10)!=0,row.getInt(11)!=0,row.getInt(12)!=0,row.getInt(13)!=0,row.getInt(15),row.getInt(14)); boolean quick=getSharedPreferences("cachedb", MODE_PRIVATE).getBoolean("quick_userflag_only", false); boolean keep=cacheMatchesFilter(db, code, FilterPreferences.load(this), quick, MarkingPreferences.rules(this)); if(keep) ensureIcon(changed); main.post(()->{ if(pins==null||generation!=queryGeneration)return; List<Pin> next=new ArrayList<>(pins.values); if(keep){ for(int i=0;i<next.size();i++)if(!next.get(i).waypoint()&&next.get(i).code().equals(code)){next.set(i,changed);break;}} else {next.removeIf(pin->code.equals(pin.waypoint()?pin.parent():pin.code())); if(code.equals(getIntent().getStringExtra("code"))){ getIntent().removeExtra("code"); getIntent().removeExtra("latitude"); getIntent().removeExtra("longitude"); getIntent().removeExtra("targetLatitude"); getIntent().removeExtra("targetLongitude"); getIntent().removeExtra("targetWaypoint"); toolbar.setTitle(databaseName); toolbar.setSubtitle(null); if(hud!=null)hud.invalidate(); }}
                // The spatial index belonged to the previous list, so it is cleared and
                // drawStaticMarkers walks the whole list.
                pins.values=next; pins.spatial=null; pins.icons=iconCache; pins.invalidate(); if(!keep&&map!=null)updateVisibleCount(); }); } catch(Exception ignored){} }); }

    /** Checks with one SQL lookup whether a cache passes the current filter. */
    static boolean cacheMatchesFilter(SQLiteDatabase db, String code, FilterPreferences.State filter, boolean quick, List<MarkingPreferences.Rule> rules) {
        List<String> conditions = new ArrayList<>(), arguments = new ArrayList<>();
        FilterPreferences.addCondition(filter, conditions, arguments,
                quick ? GsakDatabase.allMarkingsCondition(db, rules) : null,
                GsakDatabase.selectedMarkingsCondition(db, rules, filter.markings()));
        // Without conditions every cache matches.
        if (conditions.isEmpty()) return true;
        // The code comes first to match the placeholder order of the SQL below.
        List<String> values = new ArrayList<>(); values.add(code); values.addAll(arguments);
        try (Cursor match = db.rawQuery("SELECT 1 FROM Caches C WHERE C.Code=? AND " + String.join(" AND ", conditions), values.toArray(new String[0]))) {
            return match.moveToFirst();
        }
    }

    /**
     * A target exists with a waypoint target or a cache coordinate.
     */
    private boolean hasTarget() { return getIntent().hasExtra("targetLatitude") || getIntent().hasExtra("latitude"); }
    /**
     * Waypoint target coordinates are preferred; otherwise the cache coordinates are used.
     */
    private LatLong target() { return !hasTarget()?null:new LatLong(getIntent().getDoubleExtra("targetLatitude",getIntent().getDoubleExtra("latitude",0)),getIntent().getDoubleExtra("targetLongitude",getIntent().getDoubleExtra("longitude",0))); }
    /**
     * The live fix while Navigation.fresh accepts it, otherwise the last known one, which may be
     * null.
     */
    static Location displayPosition(Location live, Location lastKnown) {
        return Navigation.fresh(live) ? live : lastKnown;
    }
    private Location displayPosition() { return displayPosition(position, lastKnownPosition); }

    private void cancelFollowAnimation() { if (followAnimation != null) { followAnimation.cancel(); followAnimation = null; } }

    /** Slides the map center to the newest GPS fix. */
    private void animateFollowPosition(LatLong target) {
        cancelFollowAnimation();
        if (map == null || !followPosition || destroyed) return;
        MapView view = map;
        LatLong start = view.getModel().mapViewPosition.getCenter();
        // Shortest longitude difference across the date line; start 170 and target -170 give (-340
        // + 540) % 360 - 180 = 20.
        double longitudeDelta = ((target.longitude - start.longitude + 540d) % 360d) - 180d;
        followAnimation = ValueAnimator.ofFloat(0f, 1f);
        // A short linear slide so consecutive fixes join smoothly.
        followAnimation.setDuration(120L);
        followAnimation.setInterpolator(new LinearInterpolator());
        // A new fix cancels this animation and starts the next one.
        followAnimation.addUpdateListener(animation -> {
            // Stops when the map was replaced, follow mode ended or the activity was destroyed.
            if (map != view || !followPosition || destroyed) return;
            float fraction = (float) animation.getAnimatedValue();
            double longitude = start.longitude + fraction * longitudeDelta;
            // Wraps back into -180 to 180; 170 + 20 * 0.5 = 180 becomes -180.
            double wrappedLongitude = ((longitude + 540d) % 360d) - 180d;
            // The final frame sets the exact target, without interpolation error.
            view.setCenter(fraction >= 1f ? target : new LatLong(
                    start.latitude + (target.latitude - start.latitude) * fraction,
                    wrappedLongitude));
        });
        followAnimation.start();
    }

    private void centerOnMe() {
        cancelFollowAnimation();
        // Turns on follow mode and jumps to the displayed position; later fixes then slide the
        // map.
        centerOnFirstLocation = false; setFollowPosition(true);
        Location shown = displayPosition();
        if (map != null && shown != null) map.setCenter(new LatLong(shown.getLatitude(), shown.getLongitude()));
    }

    private void setFollowPosition(boolean enabled) {
        followPosition = enabled;
        if (!enabled) cancelFollowAnimation();
        // The center button is highlighted while follow mode is on.
        if (centerButton != null) centerButton.setBackgroundColor(enabled ? 0xFF1976D2 : Color.TRANSPARENT);
    }

    private void addMapControls() {
        // One bottom row: center button, zoom out, zoom in, previous and next point; the zoom
        // buttons share the free width.
        LinearLayout controls = new LinearLayout(this); controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setBackgroundColor(0xB8333333);
        ImageButton center = new ImageButton(this); centerButton = center; center.setImageResource(R.drawable.ic_center_map);
        center.setImageTintList(ColorStateList.valueOf(Color.WHITE)); center.setBackgroundColor(Color.TRANSPARENT);
        center.setContentDescription(getString(R.string.center_on_me)); center.setOnClickListener(v -> centerOnMe());
        // Applies the current follow state to the newly created button.
        setFollowPosition(followPosition);
        controls.addView(center, new LinearLayout.LayoutParams(dp(54), dp(47)));
        separator(controls); control(controls, getString(R.string.map_control_minus), getString(R.string.zoom_out), () -> zoomBy(-1), true);
        separator(controls); control(controls, getString(R.string.map_control_plus), getString(R.string.zoom_in), () -> zoomBy(1), true);
        separator(controls); control(controls, getString(R.string.map_control_previous), getString(R.string.previous_waypoint), () -> cycleActivePoint(-1));
        separator(controls); control(controls, getString(R.string.map_control_next), getString(R.string.next_waypoint), () -> cycleActivePoint(1));
        frame.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(47), Gravity.BOTTOM));
    }

    private void control(LinearLayout row, String symbol, String description, Runnable action) {
        control(row, symbol, description, action, false);
    }

    private void control(LinearLayout row, String symbol, String description, Runnable action, boolean expand) {
        TextView button = new TextView(this); button.setText(symbol); button.setTextSize(28);
        button.setTextColor(Color.WHITE); button.setGravity(Gravity.CENTER);
        button.setContentDescription(description); button.setOnClickListener(v -> action.run());
        // Expanding buttons share the free width; the others keep a fixed width.
        row.addView(button, new LinearLayout.LayoutParams(
                expand ? 0 : dp(54), dp(47), expand ? 1 : 0));
    }

    private void separator(LinearLayout row) {
        View line = new View(this); line.setBackgroundColor(0x66FFFFFF);
        row.addView(line, new LinearLayout.LayoutParams(dp(1), dp(34)));
    }

    private void zoomBy(int delta) {
        if (map == null) return;
        // Apply a pending pinch zoom first; repeated taps build on the last requested target.
        applyPendingZoom();
        MapViewPosition viewPosition = map.getModel().mapViewPosition;
        double start = viewPosition.getZoom();
        // Repeated taps build on the running target: at zoom 10, two quick taps on plus aim for 11
        // and then 12, the second animation starting from the zoom reached so far.
        double base = Double.isNaN(buttonZoomTarget) ? start : buttonZoomTarget;
        // Clamped to the map's zoom limits.
        double target = Math.max(viewPosition.getZoomLevelMin(),
                Math.min(viewPosition.getZoomLevelMax(), base + delta));
        // Cancels after the base was read, because cancelling clears buttonZoomTarget.
        cancelButtonZoom();
        // A clamped request equal to the current zoom does nothing.
        if (Math.abs(target - start) < 0.00001d) return;
        buttonZoomTarget = target;
        buttonZoomAnimation = ValueAnimator.ofFloat(0f, 1f);
        buttonZoomAnimation.setDuration(200L);
        buttonZoomAnimation.setInterpolator(new DecelerateInterpolator());
        buttonZoomAnimation.addUpdateListener(animation -> {
            if (map == null) return;
            float fraction = (float) animation.getAnimatedValue();
            viewPosition.setZoom(start + (target - start) * fraction, false);
        });
        buttonZoomAnimation.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Cancelling calls onAnimationEnd too; cancelButtonZoom clears the field first, so
                // this test leaves a newer animation's state alone.
                if (buttonZoomAnimation != animation) return;
                buttonZoomAnimation = null;
                buttonZoomTarget = Double.NaN;
            }
        });
        buttonZoomAnimation.start();
    }

    private void cancelButtonZoom() {
        ValueAnimator animation = buttonZoomAnimation;
        buttonZoomAnimation = null;
        buttonZoomTarget = Double.NaN;
        if (animation != null) animation.cancel();
    }

    /** Animates one zoom step that keeps the given screen point in place. */
    private void zoomAt(int delta, float x, float y) {
        if (map == null) return;
        // A double tap always starts from the current zoom, not from a running target.
        cancelButtonZoom();
        applyPendingZoom();
        MapViewPosition viewPosition = map.getModel().mapViewPosition;
        final double start = viewPosition.getZoom();
        double target = Math.max(viewPosition.getZoomLevelMin(),
                Math.min(viewPosition.getZoomLevelMax(), start + delta));
        if (Math.abs(target - start) < 0.00001d) return;
        buttonZoomTarget = target;
        buttonZoomAnimation = ValueAnimator.ofFloat(0f, 1f);
        buttonZoomAnimation.setDuration(200L);
        buttonZoomAnimation.setInterpolator(new DecelerateInterpolator());
        // Each frame keeps the tapped point fixed on screen while zooming.
        buttonZoomAnimation.addUpdateListener(animation ->
                setZoomAround(start + (target - start) * (float) animation.getAnimatedValue(), x, y));
        buttonZoomAnimation.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                if (buttonZoomAnimation != animation) return;
                buttonZoomAnimation = null;
                buttonZoomTarget = Double.NaN;
            }
        });
        buttonZoomAnimation.start();
    }

    private boolean onMapTouch(MotionEvent event, GestureDetector taps) {
        // A new gesture stops any zoom animation and clears the multi-touch state.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            cancelButtonZoom();
            touchStartX = event.getX(); touchStartY = event.getY(); multiTouch = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // Mapsforge and the tap detector get a cancel so their drag and tap state ends; the
            // pinch is handled here.
            multiTouch = true; MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL); map.onTouchEvent(cancel); taps.onTouchEvent(cancel);
            cancel.recycle();
        }
        handlePinch(event);
        // The tap detector sees only single-finger gestures.
        if (event.getPointerCount() == 1 && !multiTouch) taps.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !multiTouch && event.getPointerCount() == 1
                && followPosition) {
            int slop = ViewConfiguration.get(this).getScaledTouchSlop();
            if (Math.hypot(event.getX() - touchStartX, event.getY() - touchStartY) > slop) {
                centerOnFirstLocation = false; setFollowPosition(false);
            }
        }
        // After a drag beyond slop or any multi-touch gesture, a query is posted to run after the
        // map has handled the release.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && (multiTouch || Math.hypot(event.getX() - touchStartX, event.getY() - touchStartY)
                > ViewConfiguration.get(this).getScaledTouchSlop()))
            map.post(this::queryVisibleCaches);
        // Returning true consumes the event, so the MapView pans with one finger but never sees
        // pinch events.
        return multiTouch;
    }

    private void handlePinch(MotionEvent event) {
        if (map == null) return;
        int action = event.getActionMasked();
        // A second finger starts a pinch; a third stops measurement until the next pinch.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            cancelButtonZoom();
            if (event.getPointerCount() == 2) {
                lastPinchSpan = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                // The pinch accumulates from the zoom at its start.
                pendingZoom = map.getModel().mapViewPosition.getZoom();
                zoomFocusX = (event.getX(0) + event.getX(1)) / 2f;
                zoomFocusY = (event.getY(0) + event.getY(1)) / 2f;
                centerOnFirstLocation = false; setFollowPosition(false);
            } else lastPinchSpan = 0f;
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2 && lastPinchSpan > 0f) {
            float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            // Ignore finger spans too small to measure reliably.
            if (span < dp(8)) return;
            // Accumulate the zoom from the change between successive spans.
            if (Double.isNaN(pendingZoom)) pendingZoom = map.getModel().mapViewPosition.getZoom();
            // Each sample adds log2 of the span ratio to the pending zoom.
            pendingZoom = scaledZoom(pendingZoom, lastPinchSpan, span);
            lastPinchSpan = span;
            // Coalesce high-rate touch samples to one Mapsforge state change per display frame.
            if (!zoomFrameQueued) {
                zoomFrameQueued = true;
                // postOnAnimation applies the zoom once before the next frame.
                map.postOnAnimation(this::applyPendingZoom);
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Ensure the gesture's latest span is not withheld until the next display frame.
            if (lastPinchSpan > 0f) applyPendingZoom();
            // Cleared so the next gesture starts fresh.
            lastPinchSpan = 0f; pendingZoom = Double.NaN;
        }
    }

    /** Each doubling of the finger span adds one zoom level. */
    static double scaledZoom(double zoom, float previousSpan, float nextSpan) {
        // Example: zoom 12 with the span shrinking from 150 to 75 gives 12 + log2(0.5) = 11.
        return zoom + Math.log(nextSpan / previousSpan) / Math.log(2d);
    }

    private void applyPendingZoom() {
        // Cleared first so the next pinch sample can queue another frame.
        zoomFrameQueued = false;
        if (map == null || Double.isNaN(pendingZoom)) return;
        double zoom = pendingZoom;
        pendingZoom = Double.NaN;
        setZoomAround(zoom, zoomFocusX, zoomFocusY);
    }

    private void setZoomAround(double requested, float x, float y) {
        // A map without size cannot place the focus point.
        if (map == null || map.getWidth() == 0 || map.getHeight() == 0) return;
        MapViewPosition viewPosition = map.getModel().mapViewPosition;
        double zoom = Math.max(viewPosition.getZoomLevelMin(),
                Math.min(viewPosition.getZoomLevelMax(), requested));
        // Ignore sub-pixel/rounding changes to limit redundant frames and tile requests.
        if (Math.abs(zoom - viewPosition.getZoom()) < 0.00001d) return;
        // Move the center so that the focus point stays fixed on screen.
        LatLong center = zoomCenterForFocus(viewPosition.getCenter(), viewPosition.getScaleFactor(),
                Math.pow(2d, zoom), map.getModel().displayModel.getTileSize(),
                map.getWidth(), map.getHeight(), x, y);
        // The current map rotation is kept, and the change is not animated.
        viewPosition.setMapPosition(new MapPosition(center, zoom,
                viewPosition.getRotation()), false);
    }

    static LatLong zoomCenterForFocus(LatLong center, double oldScale, double newScale, int tileSize,
                                      int width, int height, float focusX, float focusY) {
        // Map sizes in pixels for the old and new scale.
        long oldSize = MercatorProjection.getMapSizeWithScaleFactor(oldScale, tileSize);
        long newSize = MercatorProjection.getMapSizeWithScaleFactor(newScale, tileSize);
        // Focus offset from the view center in screen pixels.
        double offsetX = focusX - width / 2d;
        double offsetY = focusY - height / 2d;
        // The focus pixel is scaled to the new map size and the offset subtracted again; width
        // 1000, focus x 750, sizes 1024 to 2048 and center x 512 give (512 + 250) * 2 - 250 =
        // 1274.
        double worldX = (MercatorProjection.longitudeToPixelX(center.longitude, oldSize) + offsetX)
                * newSize / oldSize - offsetX;
        double worldY = (MercatorProjection.latitudeToPixelY(center.latitude, oldSize) + offsetY)
                * newSize / oldSize - offsetY;
        // Wraps x into 0 to newSize, so crossing the date line stays on the map.
        worldX = ((worldX % newSize) + newSize) % newSize;
        // Clamps y to the world's pixel range.
        worldY = Math.max(0d, Math.min(newSize, worldY));
        return new LatLong(MercatorProjection.pixelYToLatitude(worldY, newSize),
                MercatorProjection.pixelXToLongitude(worldX, newSize));
    }

    private void cycleActivePoint(int direction) {
        // Needs an active cache code.
        if (pins == null || map == null) return; String parent = getIntent().getStringExtra("code");
        if (parent == null) return; List<Pin> choices=new ArrayList<>();
        for(Pin pin:pins.values) if(parent.equals(pin.waypoint()?pin.parent():pin.code()))choices.add(pin);
        // The active cache sorts first and its waypoints follow by code.
        choices.sort(Comparator.comparingInt((Pin pin)->pin.waypoint()?1:0).thenComparing(Pin::code));
        if(choices.size()<2)return; int current=0;
        // The current entry is the waypoint within 1e-7 degree of the target; without a matching
        // target it is the cache at index 0.
        if(getIntent().hasExtra("targetLatitude")){double tLat=getIntent().getDoubleExtra("targetLatitude",0),tLon=getIntent().getDoubleExtra("targetLongitude",0); for(int i=0;i<choices.size();i++)if(choices.get(i).waypoint()&&Math.abs(choices.get(i).point().latitude-tLat)<1e-7&&Math.abs(choices.get(i).point().longitude-tLon)<1e-7){current=i;break;}}
        // Wraps around; index 0 with direction -1 in a list of three gives index 2.
        Pin next=choices.get((current+direction+choices.size())%choices.size());
        if(next.waypoint())pins.setActiveWaypoint(next);else pins.setActiveCache(next);
        // Keep the previous/next controls on the newly active marker.
        map.setCenter(next.point());
    }

    /**
     * Saved views are stored per database path hash.
     */
    private String mapViewKey() { return "db_"+getIntent().getStringExtra("database").hashCode(); }

    /** Centers and zooms the map so that the own position and the target are both visible. */
    private boolean fitMeAndTarget() {
        // Needs a target, a position, a map and a laid-out frame; false tells the caller to retry
        // later.
        LatLong t = target(); Location c = displayPosition(); if (t == null || c == null || map == null) return false;
        int width = frame.getWidth(), height = frame.getHeight();
        if (width <= 0 || height <= 0) return false;
        // The distance between the two points chooses the preferred zoom for the fit.
        float[] result = new float[1]; Location.distanceBetween(t.latitude, t.longitude,
                c.getLatitude(), c.getLongitude(), result);
        MapViewPosition viewPosition=map.getModel().mapViewPosition;
        // MapViewportFit returns the center and zoom that fit both points within the zoom limits.
        MapViewportFit.Result fit=MapViewportFit.between(t.latitude,t.longitude,
                c.getLatitude(),c.getLongitude(),width,height,map.getModel().displayModel.getTileSize(),
                MapViewportFit.preferredZoom(result[0]),viewPosition.getZoomLevelMin(),
                viewPosition.getZoomLevelMax());
        map.setCenter(new LatLong(fit.latitude(), fit.longitude()));viewPosition.setZoom(fit.zoom(),false);return true;
    }

    private Bitmap drawableBitmap(int id) {
        Drawable d = ContextCompat.getDrawable(this, id); if (d == null) return null;
        // Drawables without an intrinsic size report -1, so at least 1 px is used.
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(b);
        d.setBounds(0, 0, w, h); d.draw(c); return b;
    }

    /** Formats the toolbar subtitle of the active cache. */
    static String cacheSubtitle(
            Context context,
            double difficulty,
            double terrain,
            String container,
            String code,
            int favoritePoints) {
        // Resource format arguments: difficulty, terrain, size abbreviation, code, heart and
        // favourite points.
        return context.getString(
                R.string.active_cache_subtitle,
                difficulty,
                terrain,
                CacheSizes.abbreviation(context, container),
                code,
                FAVORITE_HEART,
                favoritePoints
        );
    }

    private void loadMenuHint(String code, MapCacheMenuTitle title, AlertDialog menu) {
        String database=getIntent().getStringExtra("database"); if(database==null)return;
        // A failed hint lookup leaves the hint empty.
        worker.execute(()->{ String hint=""; try(GsakDatabase db=new GsakDatabase(new File(database))){hint=db.hint(code);}catch(Exception ignored){} String value=hint;
            // Applied only if the menu is still showing and the database has not changed.
            main.post(()->{ if(!destroyed&&menu.isShowing()&&database.equals(getIntent().getStringExtra("database"))) title.hint(value); }); });
    }

    /**
     * Toolbar shows the cache name and its formatted subtitle.
     */
    private void showActiveCache(Pin cache) { toolbar.setTitle(cache.name()); toolbar.setSubtitle(cacheSubtitle(this,cache.difficulty(),cache.terrain(),cache.container(),cache.code(),cache.favoritePoints())); }

    /**
     * Copies the formatted coordinates as plain text; without a clipboard service nothing happens.
     */
    private void copyPoint(LatLong p) { String value=CoordinateFormatter.format(p.latitude,p.longitude); ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); if(cm!=null)cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.coordinates_active),value)); }

    /**
     * Asks for a log date and text, then writes the log on the worker and refreshes the pin. The
     * positive button is replaced in the show listener so an unparseable date keeps the dialog
     * open with an error. A found log becomes "Attended" for cache types whose letter is in the
     * fixed list, otherwise "Found it"; a write failure shows a message.
     */
    private void showMapLog(Pin cache,String choice){ LinearLayout fields=UiTheme.dialogFields(this); EditText date=new ClearableEditText(this); date.setHint(R.string.log_date); date.setText(LocalDate.now().toString()); DatePickerSupport.attach(date); EditText text=new ClearableEditText(this); text.setHint(R.string.log_text); text.setMinLines(1); fields.addView(UiTheme.field(date)); fields.addView(UiTheme.field(text)); int title="FOUND".equals(choice)?R.string.mark_found:"DNF".equals(choice)?R.string.mark_not_found:R.string.write_note; AlertDialog dialog=new AppDialogBuilder(this).setTitle(title).setView(fields).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.save,null).create(); dialog.setOnShowListener(x->dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{ try{LocalDate.parse(date.getText().toString().trim());}catch(Exception e){date.setError(getString(R.string.invalid_date));return;} String type="FOUND".equals(choice)?(cache.type()!=null&&"CDEFJPXZ".contains(cache.type().toUpperCase(Locale.ROOT))?"Attended":"Found it"):"DNF".equals(choice)?"Didn't find it":"Write note"; dialog.dismiss(); worker.execute(()->{ try{ String source=getIntent().getStringExtra("sourceDatabase"); GsakWriter.addLog(source==null?null:new File(source),new File(getIntent().getStringExtra("database")),cache.code(),type,date.getText().toString().trim(),text.getText().toString()); main.post(()->refreshPin(cache.code())); }catch(Exception e){ main.post(()->{ if(!destroyed) new AppDialogBuilder(this).setMessage(R.string.write_failed).setPositiveButton(R.string.ok,null).show(); }); } }); })); dialog.show(); }
    /**
     * Request code 77 comes from openCache; the returned cache becomes active, any waypoint target
     * is cleared, and markers and query are refreshed.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if(requestCode==77&&resultCode==RESULT_OK&&data!=null){ getIntent().removeExtra("targetLatitude"); getIntent().removeExtra("targetLongitude"); getIntent().removeExtra("targetWaypoint"); getIntent().removeExtra("targetName"); getIntent().putExtra("code",data.getStringExtra("code")); getIntent().putExtra("latitude",data.getDoubleExtra("latitude",0)); getIntent().putExtra("longitude",data.getDoubleExtra("longitude",0)); toolbar.setTitle(data.getStringExtra("targetName")); toolbar.setSubtitle(data.getStringExtra("targetSubtitle")); if(pins!=null)pins.invalidate(); if(hud!=null)hud.invalidate(); queryVisibleCaches(); } }

    private String filterName(String filter) { return getString(switch (filter) { case "NOT_FOUND" -> R.string.filter_not_found; case "FOUND" -> R.string.filter_found; case "ACTIVE" -> R.string.filter_active; case "FLAGGED" -> R.string.filter_flagged; case "CORRECTED" -> R.string.filter_corrected; default -> R.string.filter_all; }); }
    /**
     * The distance refresh starts, the receiver is registered before the permission check so
     * onStop can unregister it in every case, and location updates start only with a location
     * permission.
     */
    @Override protected void onStart() { super.onStart(); main.removeCallbacks(distanceRefresh); main.post(distanceRefresh);
        IntentFilter mapReplaced = new IntentFilter(MapDownloadService.ACTION_MAP_REPLACED);
        registerReceiver(mapReplacementReceiver, mapReplaced, Context.RECEIVER_NOT_EXPORTED);
        // The newest fresh last-known fix across enabled providers wins, and for equal times the
        // one with better accuracy; GPS is polled every 500 ms at any distance, other providers
        // every 3000 ms and 2 m. The best fix goes through the listener so the same acceptance and
        // display rules apply.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) return; Location best=SharedPosition.best(this); for(String provider:locations.getProviders(true)) try{Location last=locations.getLastKnownLocation(provider); if(Navigation.fresh(last)&&(best==null||last.getElapsedRealtimeNanos()>best.getElapsedRealtimeNanos()||(last.getElapsedRealtimeNanos()==best.getElapsedRealtimeNanos()&&last.hasAccuracy()&&(!best.hasAccuracy()||last.getAccuracy()<best.getAccuracy()))))best=last; if(LocationManager.GPS_PROVIDER.equals(provider))locations.requestLocationUpdates(provider,500,0,listener); else locations.requestLocationUpdates(provider,3000,2,listener);}catch(SecurityException ignored){} if(best!=null)listener.onLocationChanged(best); }

    /**
     * Drops every loaded marker set and in-flight result, then queries again when a map exists.
     */
    void databasePreparedOnReturn() {
        queryGeneration++;
        mapDataKey = null;
        mapData = null;
        mapDataReady = false;
        recentMapData.clear();
        if (map != null) queryVisibleCaches();
    }
    @Override protected void onResume() { super.onResume();
        String database=getIntent().getStringExtra("database");
        if(database!=null){
            // The first resume records the revision only; a later resume with a different revision
            // requeries.
            long revision=MapDataIndex.revision(new File(database));
            if(resumedDataRevision!=Long.MIN_VALUE&&revision!=resumedDataRevision&&map!=null) queryVisibleCaches();
            resumedDataRevision=revision;
        }
        MarkingStateTracker.Change marking=markingTracker.consume(this);
        // Any marking change clears cached marker colours; a requery or repaint follows as
        // reported.
        if(marking!=MarkingStateTracker.Change.NONE&&pins!=null) pins.clearMarkerColors();
        if(marking==MarkingStateTracker.Change.REQUERY&&map!=null) queryVisibleCaches();
        else if(marking==MarkingStateTracker.Change.REPAINT&&pins!=null) pins.invalidate();
        // Changed POI settings require reopening the maps with new rendering.
        if(map!=null&&PoiPreferences.consumeChanged(this))openMaps(MapSelection.selected(this),null);
        if(sensorManager!=null&&rotationSensor!=null)sensorManager.registerListener(this,rotationSensor,SensorManager.SENSOR_DELAY_UI);
        // Compared with the hash taken earlier to notice filter edits made elsewhere.
        int filtered=getSharedPreferences(FilterPreferences.PREFS, MODE_PRIVATE).getAll().hashCode();
        if(filtered!=filterFingerprint){filterFingerprint=filtered;invalidateOptionsMenu();if(map!=null)queryVisibleCaches();}
        boolean quick=getSharedPreferences("cachedb", MODE_PRIVATE).getBoolean("quick_userflag_only", false);
        // A quick-flag change made elsewhere updates the menu and requeries, and a pending
        // download resumes polling.
        if(quick!=quickUserFlag){quickUserFlag=quick;invalidateOptionsMenu();if(map!=null) queryVisibleCaches();} if(pendingDownloadUrl!=null){ main.removeCallbacks(downloadPoll); main.post(downloadPoll);} }
    @Override protected void onPause() {
        // Polling, rotation frames and sensor updates stop while paused; onResume restarts the
        // sensor and the polling.
        main.removeCallbacks(downloadPoll);
        main.removeCallbacks(rotationFrame); rotationFrameQueued = false; lastMapRotationMs = 0L;
        if(sensorManager!=null)sensorManager.unregisterListener(this); super.onPause();
    }
    /**
     * Saves the viewport per database as raw double bits with both whole and exact zoom, and stops
     * location updates, the receiver, the distance refresh and running animations.
     */
    @Override protected void onStop() { main.removeCallbacks(distanceRefresh); cancelFollowAnimation(); unregisterReceiver(mapReplacementReceiver); cancelButtonZoom(); if(map!=null){ LatLong c=map.getModel().mapViewPosition.getCenter(); getSharedPreferences("map_views",MODE_PRIVATE).edit().putLong(mapViewKey()+"_lat",Double.doubleToRawLongBits(c.latitude)).putLong(mapViewKey()+"_lon",Double.doubleToRawLongBits(c.longitude)).putInt(mapViewKey()+"_zoom",map.getModel().mapViewPosition.getZoomLevel()).putLong(mapViewKey()+"_zoom_exact",Double.doubleToRawLongBits(map.getModel().mapViewPosition.getZoom())).apply();} if(locations!=null)locations.removeUpdates(listener); super.onStop(); }
    /**
     * The whole extras bundle is saved so onCreate can restore the active cache and target; the
     * map position keys are those openMaps reads.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("handledCountryTarget",handledCountryTarget); state.putString("pendingDownloadRoot",pendingDownloadRoot); state.putString("pendingDownloadUrl",pendingDownloadUrl); state.putBundle("activeCacheState",getIntent().getExtras()); if(map!=null){state.putDouble("mapLat",map.getModel().mapViewPosition.getCenter().latitude);state.putDouble("mapLon",map.getModel().mapViewPosition.getCenter().longitude);state.putByte("mapZoom",map.getModel().mapViewPosition.getZoomLevel());state.putDouble("mapZoomExact",map.getModel().mapViewPosition.getZoom());} super.onSaveInstanceState(state); }
    /**
     * Tears down the map: stops animations, frames and queued queries, raises queryGeneration so
     * in-flight results are dropped, releases the scale bar and MapView, and removes every child
     * of the frame.
     */
    private void closeMap() { cancelFollowAnimation(); mapDataReady=false; mapRotationTarget = Float.NaN; cancelButtonZoom(); main.removeCallbacks(rotationFrame); rotationFrameQueued = false; lastMapRotationMs = 0L; lastVisibleCountMs = 0L; queryGeneration++; main.removeCallbacks(query); pendingZoom=Double.NaN; zoomFrameQueued=false; synchronized(queryLock){pendingQuery=null;} iconCache.clear(); if(overlayScaleBar!=null){overlayScaleBar.destroy();overlayScaleBar=null;} overlayScaleDimension=null; if(map!=null){if(observing)map.getModel().mapViewPosition.removeObserver(observer); observing=false;map.destroyAll(); map=null;} frame.removeAllViews(); mapLayer=null; pins=null; hud=null; scaleOverlay=null; centerButton=null; }
    /**
     * Draws the Mapsforge scale bar in the upright frame, above the rotated map layer.
     */
    private final class ScaleOverlay extends View { ScaleOverlay() { super(MapActivity.this); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) { if (overlayScaleBar != null) overlayScaleBar.draw(AndroidGraphicFactory.createGraphicContext(canvas)); } }
    /**
     * destroyed is set first and mapGeneration raised so late worker results are discarded;
     * shutdownNow then interrupts the worker.
     */
    @Override protected void onDestroy() { destroyed=true; main.removeCallbacks(downloadPoll); mapGeneration++;closeMap(); worker.shutdownNow(); super.onDestroy(); }
    /**
     * Hands the active cache code back to the caller.
     */
    @Override public void finish() { String code=getIntent()==null?null:getIntent().getStringExtra("code"); if(code!=null&&!code.isBlank())setResult(RESULT_OK,new Intent().putExtra("code",code)); super.finish(); }
    /**
     * Converts the rotation vector to a true heading using the screen rotation and the displayed
     * position, then updates map rotation and the HUD arrow.
     */
    @Override public void onSensorChanged(SensorEvent event) { heading=Navigation.trueHeadingFromKnown(event.values,getWindowManager().getDefaultDisplay().getRotation(),displayPosition()); headingKnown=true; refreshMapHeading(); if(hud!=null)hud.invalidate(); }
    @Override public void onAccuracyChanged(Sensor sensor,int accuracy){}
    /**
     * Rounds density-independent pixels to whole pixels; Pins has its own float version.
     */
    private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }

    /**
     * Marker overlay inside the rotated layer. It draws a cached snapshot from MapMarkerSnapshot
     * when available, or draws markers directly, and then adds the active cache, the target line
     * and the own position on top.
     */
    private final class Pins extends View {
        private ZoomData zoomData;
        private Object zoomSource;
        private SnapshotStyle zoomStyle;
        List<Pin> values = List.of();
        MapSpatialIndex<Pin> spatial;
        // Marker bitmaps by icon key, replaced as a whole after each query.
        Map<String, Bitmap> icons = Map.of();
        /**
         * Quick-flag state of the loaded data, part of the snapshot style so a change rebuilds the
         * snapshot.
         */
        boolean loadedQuickFlag = quickUserFlag;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Marker radius of 14.4 dp.
         */
        final float radius = 14.4F * getResources().getDisplayMetrics().density;
        /**
         * Half side of the sprite bitmaps; at density 2, ceil(28.8 + 8) + 1 = 38, so sprites are
         * 77 px square.
         */
        final int spriteHalf = (int) Math.ceil(radius + dp(4)) + 1;
        /**
         * Paints and caches used on the UI thread; renderer jobs create their own.
         */
        private MarkerRenderState uiMarkerState = new MarkerRenderState();
        /**
         * Raised by clearMarkerColors so the snapshot style changes and the snapshot is rebuilt.
         */
        private int markerStyleVersion;
        private String activeSourceCode;
        /**
         * Active cache pin found for the current list and code, looked up again only when either
         * changes.
         */
        private Pin snapshotActivePin;
        private List<Pin> activeSource;
        /**
         * A ready snapshot asks for a redraw on the next animation frame.
         */
        final MapMarkerSnapshot markerSnapshot = new MapMarkerSnapshot(() -> postInvalidateOnAnimation());
        final MapPointProjectionCache projectedPoints = new MapPointProjectionCache();

        /**
         * Equality of this style decides whether cached zoom data is reused; its display key
         * leaves out the active code and quick-flag state.
         */
        private record SnapshotStyle(String activeCode, boolean circles, int markings, int filter, boolean flagged,
                                     boolean waypoints) implements MapMarkerSnapshot.DisplayStyle {
            @Override
            public Object displayKey() {
                return new SnapshotAppearance(circles, markings, filter, waypoints);
            }
        }

        private record SnapshotAppearance(boolean circles, int markings, int filter, boolean waypoints) {
        }

        Pins() {
            super(MapActivity.this);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // A hardware layer is used only in rotating mode.
            setLayerType(rotateMap ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
        }

        void clearMarkerColors() {
            // Renderer jobs own copies of their state, so replacing every mutable cache
            // keeps a superseded snapshot from repopulating colours of the old markings.
            uiMarkerState = new MarkerRenderState();
            markerStyleVersion++;
            markerSnapshot.clear();
        }

        @Override protected void onDetachedFromWindow() {
            // Stop the background marker renderer once this view leaves its window.
            markerSnapshot.close();
            super.onDetachedFromWindow();
        }

        private Projection projection() {
            if (map == null || map.getWidth() <= 0 || map.getHeight() <= 0) return null;
            Model model = map.getModel();
            LatLong center = model.mapViewPosition.getMapPosition().latLong;
            // With fractional zoom the map size comes from the scale factor, giving sizes between
            // whole zoom levels.
            long size = Parameters.FRACTIONAL_ZOOM
                    ? MercatorProjection.getMapSizeWithScaleFactor(
                    model.mapViewPosition.getScaleFactor(), model.displayModel.getTileSize())
                    : MercatorProjection.getMapSize(
                    model.mapViewPosition.getZoomLevel(), model.displayModel.getTileSize());
            // Project every marker coordinate once for this map size.
            projectedPoints.prepare(values, size, Pin::point);
            // The origin is the world pixel at the view's top-left: center minus half the view
            // size; center x 1000 and width 600 give 700.
            return new Projection(size,
                    MercatorProjection.longitudeToPixelX(center.longitude, size) - (map.getWidth() >> 1),
                    MercatorProjection.latitudeToPixelY(center.latitude, size) - (map.getHeight() >> 1),
                    projectedPoints);
        }

        int visibleCacheCount() {
            Projection projection = projection();
            if (projection == null) return 0;
            int count = 0;
            // Maps layer coordinates to frame coordinates for the current rotation, so only caches
            // inside the upright frame are counted.
            MapLayerGeometry.ScreenTransform transform = MapLayerGeometry.screenTransform(
                    map.getWidth(), map.getHeight(), frame.getWidth(), frame.getHeight(),
                    mapLayer == null ? 0f : mapLayer.getRotation());
            for (Pin pin : values) {
                if (pin.waypoint()) continue;
                Point point = projection.toPixels(pin.point());
                if (transform.contains(point.x, point.y, frame.getWidth(), frame.getHeight())) count++;
            }
            return count;
        }

        @Override protected void onDraw(Canvas canvas) {
            if (map == null) return;
            Projection projection = projection();
            if (projection == null) return;
            canvas.save();
            String activeCode = getIntent().getStringExtra("code");
            // Compared by identity, since each query result is a new list.
            if (activeSource != values || !Objects.equals(activeSourceCode, activeCode)) {
                activeSource = values;
                activeSourceCode = activeCode;
                snapshotActivePin = null;
                for (Pin pin : values) if (!pin.waypoint() && pin.code().equals(activeCode)) {
                    snapshotActivePin = pin;
                    break;
                }
            }
            // Publish a stable source + style snapshot for rendering, but deliberately
            // keep dynamic interaction overlays, such as the active-point target line,
            // out of the cached bitmap.
            List<Pin> sourceValues = values;
            Map<String, Bitmap> sourceIcons = icons;
            boolean sourceCircles = show161mCircles;
            MapSpatialIndex<Pin> sourceSpatial = spatial;
            SnapshotStyle style = new SnapshotStyle(activeCode, show161mCircles, markerStyleVersion,
                    filterFingerprint, loadedQuickFlag, showAllWaypoints);
            // A new list or style starts fresh zoom data, so sprites built for old markers are not
            // reused.
            if (zoomSource != sourceValues || !style.equals(zoomStyle)) {
                zoomSource = sourceValues;
                zoomStyle = style;
                zoomData = new ZoomData();
            }
            ZoomData sourceZoom = zoomData;
            // The projection the snapshot is drawn with.
            long mapSize = projection.mapSize();
            double originX = projection.originX();
            double originY = projection.originY();
            int width = map.getWidth();
            int height = map.getHeight();
            // The factory captures the current values and copies the icon map, so a renderer job
            // does not see later field changes.
            MapMarkerSnapshot.RendererFactory factory = () -> {
                List<Pin> renderValues = sourceValues;
                Map<String, Bitmap> renderIcons = new HashMap<>(sourceIcons);
                boolean circles = sourceCircles;
                MarkerRenderState renderState = new MarkerRenderState();
                return new MapMarkerSnapshot.Renderer() {
                    @Override public void draw(Canvas raster, double rasterOriginX, double rasterOriginY) {
                        // Each render job uses its own projection cache.
                        MapPointProjectionCache points = new MapPointProjectionCache();
                        points.prepare(renderValues, projection.mapSize(), Pin::point);
                        drawStaticMarkers(raster, new Projection(projection.mapSize(), rasterOriginX, rasterOriginY, points),
                                activeCode, renderValues, renderIcons, circles, renderState, sourceSpatial);
                        // Zoom markers are built once per zoom data, on the first render.
                        if (sourceZoom.markers == null) {
                            sourceZoom.markers = buildZoomMarkers(renderValues, renderIcons, renderState,
                                    points, projection.mapSize(), activeCode, circles);
                        }
                    }
                    @Override public boolean drawZoom(Canvas target, long currentMapSize,
                                                     double displayedOriginX, double displayedOriginY) {
                        MapZoomMarkers markers = sourceZoom.markers;
                        if (markers == null) return false;
                        markers.draw(target, currentMapSize, displayedOriginX, displayedOriginY);
                        return true;
                    }
                };
            };
            // Returns whether a ready snapshot was drawn.
            boolean cached = markerSnapshot.draw(canvas, sourceValues, style, mapSize,
                    originX, originY, width, height, factory);
            // Without a ready snapshot, draw the markers directly.
            if (!cached) drawStaticMarkers(canvas, projection, activeCode, values, icons, show161mCircles, uiMarkerState, spatial);
            drawMarkerForeground(canvas, projection, activeCode, cached);
            // After the markers, add the target and the own position.
            if (getIntent().hasExtra("targetLatitude") && !getIntent().getBooleanExtra("targetWaypoint", false)) {
                // The orange target circle appears only for a target that is not a waypoint.
                LatLong target = new LatLong(getIntent().getDoubleExtra("targetLatitude", 0), getIntent().getDoubleExtra("targetLongitude", 0));
                Point point = projection.toPixels(target);
                if (point != null) { paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFF9800); canvas.drawCircle((float) point.x, (float) point.y, dp(11), paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3)); paint.setColor(Color.WHITE); canvas.drawCircle((float) point.x, (float) point.y, dp(11), paint); paint.setStyle(Paint.Style.FILL); }
            }
            // The accuracy circle is drawn only for a fresh live fix. It is accuracy in metres
            // over metres per pixel, kept between 8 dp and 80 dp. Example: 20 m at 0.5 m per pixel
            // gives 40 px. Metres per pixel come from the map size, which holds the tile size scaled by
            // the screen density, as for the 161 m circles.
            Location shown = displayPosition(); if (shown != null) { Point p = projection.toPixels(new LatLong(shown.getLatitude(), shown.getLongitude())); if (p != null) { if (Navigation.fresh(position) && shown.hasAccuracy()) { double metersPerPixel = 4.007501668557849E7 * Math.cos(Math.toRadians(shown.getLatitude())) / projection.mapSize(); float accuracyRadius = (float) Math.min(dp(80), Math.max(dp(8), shown.getAccuracy() / Math.max(0.01d, metersPerPixel))); paint.setColor(0x332196F3); canvas.drawCircle((float) p.x, (float) p.y, accuracyRadius, paint); } paint.setColor(Color.WHITE); canvas.drawCircle((float) p.x, (float) p.y, dp(9), paint); paint.setColor(0xFF1976D2); canvas.drawCircle((float) p.x, (float) p.y, dp(6), paint); } }
            canvas.restore();
        }

        /** Draws the markers that depend on the active cache on top of the snapshot. */
        private void drawMarkerForeground(Canvas canvas, Projection projection,
                                          String activeCode, boolean activeCached) {
            // A snapshot made for another active cache lacks that cache's marker; draw it here.
            if (activeCached && markerSnapshot.displayedStyle() instanceof SnapshotStyle displayed
                    && !Objects.equals(displayed.activeCode(), activeCode)) {
                for (Pin pin : values) {
                    if (!pin.waypoint() && pin.code().equals(displayed.activeCode())) {
                        drawPin(canvas, projection, pin);
                        break;
                    }
                }
            }
            // The target line and the active cache are drawn over the snapshot so they follow the
            // current state.
            drawTargetLine(canvas, projection);
            if (snapshotActivePin != null)
                drawPin(canvas, projection, snapshotActivePin);
        }

        private void drawStaticMarkers(Canvas canvas, Projection projection, String activeCode,
                                       List<Pin> sourceValues, Map<String, Bitmap> sourceIcons,
                                       boolean sourceCircles, MarkerRenderState state,
                                       MapSpatialIndex<Pin> sourceSpatial) {
            // Worst-case sprite overlap so every marker whose pixels can touch the canvas is found.
            int margin = spriteHalf;
            List<Pin> sourcePins = sourceValues;
            // The spatial lookup is used only without circles and with an index.
            if (!sourceCircles && sourceSpatial != null) {
                long size = projection.mapSize();
                double left = projection.originX() - margin;
                double right = projection.originX() + canvas.getWidth() + margin;
                double top = Math.max(0d, projection.originY() - margin);
                double bottom = Math.min(size, projection.originY() + canvas.getHeight() + margin);
                // Restricts drawing to markers within the canvas plus a sprite margin; across the
                // world edge it uses the full longitude range.
                if (top <= bottom) {
                    sourcePins = sourceSpatial.within(
                            MercatorProjection.pixelYToLatitude(bottom, size),
                            MercatorProjection.pixelYToLatitude(top, size),
                            left < 0 || right > size ? -180d : MercatorProjection.pixelXToLongitude(left, size),
                            left < 0 || right > size ? 180d : MercatorProjection.pixelXToLongitude(right, size));
                }
            }
            if (sourceCircles) {
                for (Pin pin : sourcePins) {
                    // Stop early when the renderer thread was interrupted.
                    if (Thread.currentThread().isInterrupted()) return;
                    draw161mCircle(canvas, projection, pin, state.paint);
                }
            }
            for (Pin pin : sourcePins) {
                if (Thread.currentThread().isInterrupted()) return;
                // The active cache is skipped here and drawn in the foreground.
                if (pin.waypoint() || !pin.code().equals(activeCode))
                    drawPin(canvas, projection, pin, state, sourceIcons);
            }
        }

        /**
         * Prerenders one sprite per marker variant and stores map-relative positions and
         * circle radii, so the markers can be drawn cheaply while zooming.
         */
        private MapZoomMarkers buildZoomMarkers(List<Pin> sourceValues, Map<String, Bitmap> sourceIcons,
                                                MarkerRenderState state, MapPointProjectionCache points,
                                                long mapSize, String activeCode, boolean sourceCircles) {
            List<MapZoomMarkers.Entry> entries = new ArrayList<>(sourceValues.size());
            Map<ZoomVariant, Bitmap> variants = new HashMap<>();
            // Sprite side length in pixels.
            int side = spriteHalf * 2 + 1;
            for (Pin pin : sourceValues) {
                MapPointProjectionCache.WorldPoint point = points.point(pin.point());
                Bitmap bitmap = null;
                if (pin.waypoint() || !pin.code().equals(activeCode)) {
                    // One sprite per combination of type, waypoint, found, corrected and frame
                    // colour; the active cache gets none because the foreground draws it.
                    ZoomVariant key = new ZoomVariant(pin.type(), pin.waypoint(), pin.found(), pin.corrected(),
                            pin.waypoint() ? 0 : cachedFrameColor(pin, state));
                    bitmap = variants.get(key);
                    if (bitmap == null) {
                        bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                        Canvas raster = new Canvas(bitmap);
                        // The projection origin places the pin at the sprite's center.
                        drawPin(raster, new Projection(mapSize, point.x() - spriteHalf, point.y() - spriteHalf, points), pin, state, sourceIcons);
                        variants.put(key, bitmap);
                    }
                }
                // Circle radius as a fraction of the map size; zero when no circle is drawn.
                double circleWorld = sourceCircles && MapCircleRules.includes(pin.type(), pin.corrected(), pin.waypoint())
                        ? point.radiusPixels() / mapSize : 0d;
                // Positions are fractions of the map size so they scale to any zoom; x 512 at size
                // 1024 is 0.5.
                entries.add(new MapZoomMarkers.Entry(point.x() / mapSize, point.y() / mapSize, circleWorld, bitmap));
            }
            // Stroke width for circles drawn while zooming.
            return new MapZoomMarkers(entries, side, dp(1.2f));
        }

        private void draw161mCircle(Canvas canvas, Projection projection, Pin pin, Paint paint) {
            if (!MapCircleRules.includes(pin.type(), pin.corrected(), pin.waypoint())) return;
            // Radius in pixels for this map size, from the projection cache.
            double radiusPixels = projection.points().point(pin.point()).radiusPixels();
            if (radiusPixels <= 0 || !Double.isFinite(radiusPixels)) return;
            Point point = projection.toPixels(pin.point());
            float x = (float) point.x, y = (float) point.y, r = (float) radiusPixels;
            // Circles are bounded by their radius; test the two independent axes directly.
            if (point.x + r < 0 || point.x - r > canvas.getWidth()
                    || point.y + r < 0 || point.y - r > canvas.getHeight()) return;
            paint.setStyle(Paint.Style.FILL); paint.setColor(MapCircleRules.FILL_COLOR);
            canvas.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.2f)); paint.setColor(MapCircleRules.STROKE_COLOR);
            canvas.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        private void drawTargetLine(Canvas canvas, Projection projection) {
            // A line from the displayed position to the target, only when both exist.
            LatLong activeTarget = target(); Location shown = displayPosition();
            if (activeTarget == null || shown == null) return;
            Point from = projection.toPixels(new LatLong(shown.getLatitude(), shown.getLongitude()));
            Point to = projection.toPixels(activeTarget);
            if (from == null || to == null) return;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(0xFF3C005A);
            canvas.drawLine((float) from.x, (float) from.y, (float) to.x, (float) to.y, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        private void drawPin(Canvas canvas, Projection projection, Pin pin) {
            drawPin(canvas, projection, pin, uiMarkerState, icons);
        }

        private void drawPin(Canvas canvas, Projection projection, Pin pin,
                             MarkerRenderState state, Map<String, Bitmap> sourceIcons) {
            Paint paint = state.paint;
            Paint spritePaint = state.spritePaint;
            Point point = projection.toPixels(pin.point());
            // Pins whose sprite cannot touch the canvas are skipped.
            if (point.x < -spriteHalf || point.x > canvas.getWidth() + spriteHalf
                    || point.y < -spriteHalf || point.y > canvas.getHeight() + spriteHalf) return;
            String iconKey = pin.found() ? "__FOUND__" : pin.type();
            Bitmap icon = sourceIcons.get(iconKey);
            // Waypoints are a filled disk with an outline and the type's letter.
            if (pin.waypoint()) {
                paint.setColor(waypointColor(pin.type()));
                canvas.drawCircle((float) point.x, (float) point.y, dp(8.1f), paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.8f));
                paint.setColor(Color.WHITE);
                canvas.drawCircle((float) point.x, (float) point.y, dp(8.1f), paint);
                paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(dp(9));
                canvas.drawText(waypointLetter(pin.type()), (float) point.x, (float) point.y + dp(3.6f), paint);
                paint.setTypeface(Typeface.DEFAULT);
            } else if (icon != null) { int color = cachedFrameColor(pin, state);
                // Sprites are cached by icon, frame colour and corrected flag, up to 128 in the
                // LRU cache.
                MarkerVariant key = new MarkerVariant(iconKey, color, pin.corrected());
                Bitmap sprite = state.markerSprites.get(key);
                if (sprite == null) {
                    int side = spriteHalf * 2 + 1;
                    sprite = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                    Canvas offscreen = new Canvas(sprite);
                    MapMarkerPainter.draw(offscreen, paint, icon, spriteHalf, spriteHalf, radius,
                            color, readableFrameEdge(color), getResources().getDisplayMetrics().density);
                    // The corrected badge is baked into the sprite at the lower right.
                    if (pin.corrected()) drawCorrectedBadge(offscreen,
                            spriteHalf + radius * 0.55f, spriteHalf + radius * 0.55f, dp(9), paint);
                    state.markerSprites.put(key, sprite);
                }
                spritePaint.setColor(Color.WHITE);
                canvas.drawBitmap(sprite, (float) point.x - spriteHalf,
                        (float) point.y - spriteHalf, spritePaint);
            } else if (!pin.waypoint() && pin.corrected())
                drawCorrectedBadge(canvas, (float) point.x + radius * 0.55f, (float) point.y + radius * 0.55f, dp(9), paint);
        }

        private int cachedFrameColor(Pin pin, MarkerRenderState state) {
            // Packs the status flags into bits and the rule number above them; found, user flag
            // and rule 2 give 1 | 16 | 64 = 81.
            int key = (pin.found() ? 1 : 0) | (pin.archived() ? 2 : 0) | (pin.disabled() ? 4 : 0)
                    | (pin.owned() ? 8 : 0) | (pin.userFlag() ? 16 : 0)
                    | (pin.customRule() << 5);
            // Colours are cached per packed key in this state; clearMarkerColors replaces the
            // state.
            Integer color = state.frameColors.get(key);
            if (color == null) { color = pinFrameColor(pin); state.frameColors.put(key, color); }
            return color;
        }

        /**
         * Paints and caches for one drawing context, so threads do not share mutable paints.
         */
        private final class MarkerRenderState {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            final Paint spritePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            final Map<Integer, Integer> frameColors = new HashMap<>();
            /**
             * Capacity counts entries, not bytes.
             */
            final LruCache<MarkerVariant, Bitmap> markerSprites = new LruCache<>(128);
        }

        private record MarkerVariant(String iconKey, int frameColor, boolean corrected) {
        }

        private int waypointColor(String type) {
            // The colour depends on the first letter of the type, case-insensitive.
            if (type == null) return 0xFF607D8B; String t = type.toUpperCase(Locale.ROOT);
            if (t.startsWith("P")) return 0xFF1976D2; if (t.startsWith("T")) return 0xFF2E7D32;
            if (t.startsWith("F")) return 0xFFD32F2F; if (t.startsWith("Q")) return 0xFF7B1FA2;
            if (t.startsWith("R")) return 0xFF455A64; if (t.startsWith("S")) return 0xFFEF6C00; return 0xFF00838F;
        }

        /**
         * A filled triangle with an outline, a vertical stroke and a dot.
         */
        private void drawCorrectedBadge(Canvas canvas, float cx, float cy, float size, Paint paint) { Path p = new Path(); p.moveTo(cx, cy - size); p.lineTo(cx + size, cy + size); p.lineTo(cx - size, cy + size); p.close(); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFEB3B); canvas.drawPath(p, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f)); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(0xFF202020); canvas.drawPath(p, paint); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(dp(1.6f)); canvas.drawLine(cx, cy - dp(2.5f), cx, cy + dp(3.0f), paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy + dp(6.0f), dp(1.0f), paint); }

        private String waypointLetter(String type) {
            if (type == null || type.isBlank()) return getString(R.string.waypoint_unknown_symbol);
            // Physical Stage uses '!' instead of its first letter.
            if ("Physical Stage".equalsIgnoreCase(type.trim())) return "!";
            // Otherwise the first letter in upper case.
            return type.substring(0, 1).toUpperCase(Locale.ROOT);
        }
        private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

        private record Projection(long mapSize, double originX, double originY, MapPointProjectionCache points) {
            /**
             * Converts a point to pixels relative to the origin, truncated to int.
             */
            Point toPixels(LatLong point) {
                MapPointProjectionCache.WorldPoint world = points.point(point);
                return new Point((int) (world.x() - originX), (int) (world.y() - originY));
            }
        }

        /**
         * Shared between the UI thread and renderer jobs.
         */
        private final class ZoomData {
            // Zoom sprites, built lazily by the snapshot renderer.
            volatile MapZoomMarkers markers;
        }

        /**
         * Key for one zoom sprite.
         */
        private record ZoomVariant(String type, boolean waypoint, boolean found, boolean corrected, int color) {
        }
        /**
         * Finds the nearest cache within 26 dp and waypoint within 38 dp of the tap, preferring a
         * cache hit. A waypoint opens its action menu; the active cache opens its menu and loads
         * the hint; another cache becomes active.
         */
        void openAt(float x, float y) { Projection projection = projection(); if (projection==null)return; Pin nearestWaypoint=null,nearestCache=null; double waypointDistance=dp(38)*dp(38),cacheDistance=dp(26)*dp(26); for(Pin pin:values){Point p=projection.toPixels(pin.point()); double d=(p.x-x)*(p.x-x)+(p.y-y)*(p.y-y); if(pin.waypoint()&&d<waypointDistance){nearestWaypoint=pin;waypointDistance=d;} else if(!pin.waypoint()&&d<cacheDistance){nearestCache=pin;cacheDistance=d;}} Pin nearest=nearestCache!=null?nearestCache:nearestWaypoint; if(nearest==null)return; if(nearest.waypoint()){Pin chosen=nearest; String title=getString(R.string.map_waypoint_dialog_title, chosen.name(), CoordinateFormatter.format(chosen.point().latitude,chosen.point().longitude), chosen.parent()); new AppDialogBuilder(MapActivity.this).setTitle(title).setItems(new String[]{getString(R.string.set_active_waypoint),getString(R.string.open_cache),getString(R.string.navigate_by_car),getString(R.string.copy_coordinates)}, (d,w)->{if(w==0)setActiveWaypoint(chosen);else if(w==1)openCache(chosen.parent(),null);else if(w==2)openCar(chosen.point(),chosen.name());else copyPoint(chosen.point());}).show(); return;} Pin chosen=nearest; if(isActiveCache(chosen)){ MapCacheMenuTitle menuTitle=new MapCacheMenuTitle(MapActivity.this,chosen.name()); AlertDialog menu=new AppDialogBuilder(MapActivity.this).setCustomTitle(menuTitle).setItems(new String[]{getString(R.string.open_cache),getString(R.string.mark_found),getString(R.string.mark_not_found),getString(R.string.write_note),getString(R.string.navigate_by_car)}, (d,w)->{if(w==0)openCache(chosen.code(),null);else if(w==1)showMapLog(chosen,"FOUND");else if(w==2)showMapLog(chosen,"DNF");else if(w==3)showMapLog(chosen,"NOTE");else openCar(chosen.point(),chosen.name());}).create(); menu.show(); loadMenuHint(chosen.code(),menuTitle,menu); } else setActiveCache(chosen); }

        /**
         * A cache counts as active only without a waypoint target.
         */
        private boolean isActiveCache(Pin cache){ return !getIntent().hasExtra("targetLatitude")&&cache.code().equals(getIntent().getStringExtra("code")); }
        /**
         * Clears any waypoint target, sets the cache as active with its coordinates, checks map
         * coverage without reopening, then redraws and queries.
         */
        private void setActiveCache(Pin cache){ getIntent().removeExtra("targetLatitude");getIntent().removeExtra("targetLongitude");getIntent().removeExtra("targetWaypoint");getIntent().removeExtra("targetName"); getIntent().putExtra("code",cache.code()); getIntent().putExtra("latitude",cache.point().latitude); getIntent().putExtra("longitude",cache.point().longitude); showActiveCache(cache); ensureCountryMap(null,false); if(pins!=null)pins.invalidate();if(hud!=null)hud.invalidate();queryVisibleCaches();}
        /**
         * Request code 77 is handled in onActivityResult.
         */
        private void openCache(String code,String quickLog){ Intent intent=new Intent(MapActivity.this,CacheDetailActivity.class); intent.putExtra("database",getIntent().getStringExtra("database")); intent.putExtra("index",getIntent().getStringExtra("index")); intent.putExtra("sourceDatabase",getIntent().getStringExtra("sourceDatabase")); intent.putExtra("databaseName",databaseName); intent.putExtra("code",code); intent.putExtra("fromMap",true); if(quickLog!=null){ intent.putExtra("quickLog",quickLog); intent.putExtra("finishAfterLog",true); } startActivityForResult(intent,77); }
        /**
         * The parent cache becomes active and the waypoint becomes the target; targetWaypoint
         * suppresses the target circle.
         */
        private void setActiveWaypoint(Pin waypoint){ getIntent().putExtra("code",waypoint.parent()); getIntent().putExtra("targetLatitude",waypoint.point().latitude); getIntent().putExtra("targetLongitude",waypoint.point().longitude); getIntent().putExtra("targetWaypoint",true); getIntent().removeExtra("targetName"); for(Pin p:values) if(!p.waypoint()&&p.code().equals(waypoint.parent())){showActiveCache(p);break;} if(pins!=null)pins.invalidate();if(hud!=null)hud.invalidate(); }
        /**
         * Opens a geo URI with the name as query label; without a handler nothing happens.
         */
        private void openCar(LatLong point, String name) { String q = point.latitude + "," + point.longitude + "(" + name + ")"; try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point.latitude + "," + point.longitude + "?q=" + Uri.encode(q)))); } catch (Exception ignored) { } }
    }

    /**
     * Used for caches and waypoints; for caches parent equals code.
     */
    private record Pin(
            String code,
            String name,
            String type,
            LatLong point,
            boolean waypoint,
            String parent,
            boolean corrected,
            boolean found,
            double difficulty,
            double terrain,
            String container,
            boolean archived,
            boolean disabled,
            boolean owned,
            boolean userFlag,
            int customRule,
            int favoritePoints) {
    }

    /**
     * Loaded caches and waypoints with one cached view for the last waypoint mode and selection.
     */
    private static final class MapData {
        final List<Pin> caches, waypoints; String lastSelected; boolean lastAll; MapViewData view;
        MapData(List<Pin> caches, List<Pin> waypoints) { this.caches = caches; this.waypoints = waypoints; }
        MapViewData view(boolean allWaypoints, String selected) {
            // The cached view is reused when the waypoint mode and selection are unchanged.
            if (view != null && lastAll == allWaypoints && Objects.equals(lastSelected, selected)) return view;
            List<Pin> result = new ArrayList<>();
            for (Pin pin : waypoints) if (allWaypoints || Objects.equals(pin.parent(), selected)) result.add(pin);
            for (Pin pin : caches) if (!Objects.equals(pin.code(), selected)) result.add(pin);
            // The active cache is appended last so it is drawn on top.
            for (Pin pin : caches) if (Objects.equals(pin.code(), selected)) result.add(pin);
            List<Pin> frozen = List.copyOf(result);
            view = new MapViewData(frozen, new MapSpatialIndex<>(frozen, Pin::point));
            lastAll = allWaypoints; lastSelected = selected; return view;
        }
    }

    /**
     * Equality decides whether loaded data can be reused.
     */
    private record MapDataKey(String database, String index, Object stamp, long revision,
                              FilterPreferences.State filter, boolean flagged, List<MarkingPreferences.Rule> rules) {
    }

    /**
     * Pins and their spatial index for one view.
     */
    private record MapViewData(List<Pin> pins, MapSpatialIndex<Pin> spatial) {
    }

    /**
     * One map query request with its generations and settings.
     */
    private record QueryRequest(
            BoundingBox box,
            int generation,
            int mapGeneration,
            String index,
            String database,
            FilterPreferences.State filter,
            boolean markingsOnly,
            boolean allWaypoints,
            String selected) {
    }

    /**
     * Upright badge with an arrow to the target and the distance.
     */
    private final class MapHud extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        MapHud() {
            super(MapActivity.this);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override protected void onDraw(Canvas canvas) {
            LatLong activeTarget = target();
            // Nothing is drawn without a target.
            if (activeTarget == null) return;
            Location shown = displayPosition(); float[] result = new float[2];
            boolean located = shown != null;
            // result[0] is the distance and result[1] the initial bearing.
            if (located) Location.distanceBetween(shown.getLatitude(), shown.getLongitude(), activeTarget.latitude, activeTarget.longitude, result);
            float cx = dp(36), cy = dp(38), radius = dp(20);
            paint.setColor(0xDD303030); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy, dp(24), paint);
            paint.setColor(0xFFEEEEEE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); canvas.drawCircle(cx, cy, radius, paint);
            // Rotated by bearing minus heading so the arrow points to the target relative to the
            // device.
            if (located) { canvas.save(); canvas.rotate(result[1] - heading, cx, cy); Path arrow=new Path(); arrow.moveTo(cx, cy - radius + dp(4)); arrow.lineTo(cx + dp(8), cy + dp(10)); arrow.lineTo(cx, cy + dp(5)); arrow.lineTo(cx- dp(8), cy + dp(10)); arrow.close(); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFF28C28); canvas.drawPath(arrow, paint); canvas.restore(); }
            // MapDistanceEstimate adjusts the shown distance for the fix and time.
            float displayMeters = located ? MapDistanceEstimate.estimate(shown, result[0],
                    result[1], SystemClock.elapsedRealtimeNanos()) : 0f;
            // Below 1000 m the distance is in metres, otherwise in kilometres; 1534 m gives 1.534
            // km formatted by the resource.
            String distance = !located ? getString(R.string.waiting_for_location) : displayMeters < 1000 ? getString(R.string.distance_meters_value, Math.round(displayMeters)) : getString(R.string.distance_kilometers, displayMeters / 1000f);
            // The badge widens to fit the text, at least 92 dp.
            paint.setTextSize(dp(16)); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER); float width=Math.max(dp(92),paint.measureText(distance)+dp(24)); float right=getWidth()-dp(12), top=dp(14); paint.setStyle(Paint.Style.FILL); paint.setColor(0xDD303030); canvas.drawRoundRect(right-width, top, right, top+dp(48), dp(8), dp(8), paint); paint.setColor(Color.WHITE); canvas.drawText(distance, right-width/2, top+dp(31), paint); paint.setTypeface(Typeface.DEFAULT);
        }
    }
}
