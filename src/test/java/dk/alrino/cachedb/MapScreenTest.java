package dk.alrino.cachedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dk.alrino.cachedb.stubs.AppHost;
import dk.alrino.cachedb.stubs.ExternalStorageProviderStandin;
import dk.alrino.cachedb.stubs.MapFileWriter;
import dk.alrino.cachedb.stubs.MapServerStandin;
import dk.alrino.cachedb.stubs.ShadowAllFilesAccess;
import dk.alrino.cachedb.stubs.ShadowDocumentsProviderQuery;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The map screen (jobs 14, 15, 20) opened from the cache list's toolbar on the sample database, with a stub map of
 * central Copenhagen in the database folder. Runs under flock /tmp/port443.lock (the country-map test starts the map server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowAllFilesAccess.class}, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
    /** The database folder (external storage is new for each test). */
    private final File GSAK = new File(Environment.getExternalStorageDirectory(), AppHost.FOLDER);
    /** Own position next to Rundetårn (GC2BCDE) and the centre of the stub map, where its POIs and ways lie. */
    private static final double LAT = 55.6805, LON = 12.5745;
    private ActivityController<MapActivity> controller;
    private MapActivity map;

    /** The app started (at the own position when located), the map opened from the list and the stub map chosen in the picker. */
    private void openMap(boolean located) throws Exception {
        AppHost.prepare();
        if (located) AppHost.locate(LAT, LON);
        else { // the app keeps the last fix in memory, which an earlier test in this JVM left behind
            java.lang.reflect.Field latest = SharedPosition.class.getDeclaredField("latest");
            latest.setAccessible(true);
            latest.set(null, null);
        }
        MapFileWriter.write(new File(GSAK, "copenhagen.map"), LAT - 0.075, LON - 0.12, LAT + 0.075, LON + 0.12, 1_700_000_000_000L);
        MainActivity list = AppHost.firstStart().get();
        shadowOf(list).clickMenuItem(R.string.offline_map);
        controller = Robolectric.buildActivity(MapActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        map = controller.get();
        AlertDialog picker = AppHost.dialog(map.getString(R.string.save));
        AppHost.chooseItem(picker, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String status() {
        ViewGroup root = (ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(root.getChildCount() - 1)).getText().toString();
    }

    private void awaitCount(int caches) {
        String text = caches == 1 ? map.getString(R.string.map_count_one) : map.getString(R.string.map_count, caches);
        try { AppHost.idle(() -> text.equals(status())); } catch (AssertionError e) { throw new AssertionError("status: " + status() + " " + (mapView() == null ? "" : mapView().getModel().mapViewPosition.getMapPosition()), e); }
    }

    private MapView mapView() { return find(map.getWindow().getDecorView(), MapView.class); }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) { T found = find(group.getChildAt(i), type); if (found != null) return found; }
        return null;
    }

    /** The views showing a text, or with a content description when described. */
    private static ArrayList<View> views(View root, String text, boolean described) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, described ? View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION : View.FIND_VIEWS_WITH_TEXT);
        if (!described) found.removeIf(view -> !((TextView) view).getText().toString().equals(text)); // the search finds parts too
        return found;
    }

    private void zoomIn(int taps) {
        View plus = views(map.getWindow().getDecorView(), map.getString(R.string.zoom_in), true).get(0);
        for (int i = 0; i < taps; i++) plus.performClick();
        later(500);
    }

    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText edit) out.add(edit);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    private static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Chooses a toolbar menu item by its title, as a tap on it does. */
    private void menu(int title) {
        Menu menu = find(map.getWindow().getDecorView(), androidx.appcompat.widget.Toolbar.class).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(map.getString(title))) { map.onOptionsItemSelected(menu.getItem(i)); AppHost.idle(); return; }
        throw new AssertionError("no menu item " + map.getString(title));
    }

    /** A finger tap on the map at a position. */
    private void tap(double lat, double lon) {
        MapView view = mapView();
        Point p = view.getMapViewProjection().toPixels(new LatLong(lat, lon));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, (float) p.x, (float) p.y, 0));
        later(400);
    }

    /** A GPS fix moving east at 5 m/s with the given accuracy. */
    private static void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat); location.setLongitude(lon); location.setAccuracy(accuracy);
        location.setSpeed(5); location.setSpeedAccuracyMetersPerSecond(0.5f); location.setBearing(90); location.setBearingAccuracyDegrees(5);
        location.setTime(System.currentTimeMillis()); location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        AppHost.idle();
    }

    /**
     * Draws the window until Mapsforge's frame and the marker raster have arrived (both are swapped in on a draw), then
     * writes the PNG and returns it.
     */
    private Bitmap screenshot(String name) throws Exception {
        View decor = map.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 12; i++) { decor.draw(canvas); Thread.sleep(150); AppHost.idle(); }
        return BitmapFactory.decodeFile(AppHost.screenshot(map, name).getPath());
    }

    /** The screenshot's pixel at a position on the map, shifted right by dx pixels. */
    private int pixel(Bitmap shot, double lat, double lon, int dx) {
        Point p = mapView().getMapViewProjection().toPixels(new LatLong(lat, lon));
        int[] at = new int[2];
        mapView().getLocationInWindow(at);
        return shot.getPixel(at[0] + (int) p.x + dx, at[1] + (int) p.y);
    }

    private static int dp(float value) { return Math.round(value * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density); }

    private Set<String> chosenMaps() {
        return map.getSharedPreferences("cachedb", Context.MODE_PRIVATE).getStringSet("map_uris", Set.of());
    }

    private Uri document(String name) {
        return android.provider.DocumentsContract.buildDocumentUriUsingTree(
                android.provider.DocumentsContract.buildTreeDocumentUri(ExternalStorageProviderStandin.AUTHORITY, ExternalStorageProviderStandin.documentId(GSAK)),
                ExternalStorageProviderStandin.documentId(new File(GSAK, name)));
    }

    @Test public void chosenMapShowsCachesAndOwnPositionFollowsZoomsAndRotates() throws Exception {
        openMap(true);
        awaitCount(5); // the Copenhagen caches; Aarhus lies outside the view at zoom 12
        assertEquals(Set.of(document("copenhagen.map").toString()), chosenMaps());
        menu(R.string.map_legend);
        assertEquals(1, views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), map.getString(R.string.legend_owned), false).size());
        ShadowDialog.getLatestDialog().dismiss();

        // Follow: centre on me, then a fix 100 m east moves the map along; four zoom-in taps go from 12 to 16.
        views(map.getWindow().getDecorView(), map.getString(R.string.center_on_me), true).get(0).performClick();
        fix(LAT, LON + 0.0016, 20);
        later(300);
        assertEquals(LON + 0.0016, mapView().getModel().mapViewPosition.getCenter().longitude, 1e-6);
        zoomIn(4);
        assertEquals(16, mapView().getModel().mapViewPosition.getZoom(), 1e-6);

        Bitmap shot = screenshot("map");
        assertEquals(0xFF1976D2, pixel(shot, LAT, LON + 0.0016, 0)); // own position
        // The 20 m accuracy circle reaches beyond the 9 dp dot (44 px at 0.45 m per pixel) and tints the map blue.
        int ring = pixel(shot, LAT, LON + 0.0016, dp(12)), plain = pixel(shot, LAT, LON + 0.0016, dp(30));
        assertTrue(Color.red(ring) < Color.red(plain) - 20);
        assertNotEquals(plain, pixel(shot, 55.68135, 12.5757, 0)); // GC2BCDE's marker

        // Rotate: heading up from the course of the fixes (east), the map layer turns by -90 degrees.
        menu(R.string.map_rotate);
        fix(LAT, LON + 0.0017, 20);
        later(2000);
        assertEquals(-90, ((View) mapView().getParent()).getRotation(), 1);
    }

    @Test public void filterQuickFlagAndPoiCategoriesChangeWhatTheMapDraws() throws Exception {
        openMap(true);
        awaitCount(5);
        menu(R.string.filter);
        controller.pause();
        ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        views(filter.get().getWindow().getDecorView(), map.getString(R.string.filter_not_found), false).get(0).performClick();
        filter.pause();
        controller.resume();
        awaitCount(4); // the found GC1ABCD is gone
        menu(R.string.quick_flag_filter);
        awaitCount(0); // no flagged cache in Copenhagen
        menu(R.string.quick_flag_filter);
        awaitCount(4);

        // POIs: the stub map's parking POI is drawn at zoom 16 until parking is switched off in the POI settings.
        zoomIn(4);
        Tile data = MapFileWriter.dataTile(LAT - 0.075, LON - 0.12, LAT + 0.075, LON + 0.12, (byte) 16);
        double north = MercatorProjection.tileYToLatitude(data.tileY, data.zoomLevel), south = MercatorProjection.tileYToLatitude(data.tileY + 1, data.zoomLevel);
        double west = MercatorProjection.tileXToLongitude(data.tileX, data.zoomLevel), east = MercatorProjection.tileXToLongitude(data.tileX + 1, data.zoomLevel);
        double parkingLat = north + (south - north) * 0.7, parkingLon = west + (east - west) * 0.7;
        Bitmap before = screenshot("map-poi-on");
        menu(R.string.choose_poi);
        controller.pause();
        ActivityController<PoiSettingsActivity> poi = Robolectric.buildActivity(PoiSettingsActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        List<View> parking = new ArrayList<>();
        AppHost.idle(() -> parking.addAll(views(poi.get().getWindow().getDecorView(), map.getString(R.string.poi_parking), false)));
        assertTrue(((CheckBox) parking.get(0)).isChecked());
        parking.get(0).performClick();
        poi.pause();
        controller.resume();
        awaitCount(1); // at zoom 16 only Rundetårn is in view
        Bitmap after = screenshot("map-poi-off");
        assertNotEquals(pixel(before, parkingLat, parkingLon, 0), pixel(after, parkingLat, parkingLon, 0));
    }

    @Test public void tapsOpenCacheMenuWaypointDialogAndLogFromMap() throws Exception {
        openMap(true);
        awaitCount(5);
        zoomIn(4);
        // A tap makes Rundetårn active; a second tap opens its menu, whose first item opens the cache.
        tap(55.68135, 12.5757);
        assertEquals("Rundetårns trapper", map.getSupportActionBar().getTitle().toString());
        tap(55.68135, 12.5757);
        AppHost.chooseItem(AppHost.dialog(null), 0);
        ShadowActivity.IntentForResult details = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(CacheDetailActivity.class.getName(), details.intent.getComponent().getClassName());
        assertEquals("GC2BCDE", details.intent.getStringExtra("code"));

        // The menu's last item navigates by car; "Found it" written from the map lands in the database.
        tap(55.68135, 12.5757);
        AppHost.chooseItem(AppHost.dialog(null), 4);
        assertEquals("geo", shadowOf(map).getNextStartedActivity().getData().getScheme());
        tap(55.68135, 12.5757);
        AppHost.chooseItem(AppHost.dialog(null), 1);
        AlertDialog log = AppHost.dialog(map.getString(R.string.save));
        List<EditText> fields = new ArrayList<>();
        collect(log.getWindow().getDecorView(), fields);
        fields.get(1).setText("Fundet fra kortet"); // date, then text
        log.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File database = new File(GSAK, "Sample/sqlite.db3");
        AppHost.idle(() -> {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT L.lType, C.Found FROM Logs L JOIN LogMemo M ON M.lLogId=L.lLogId JOIN Caches C ON C.Code=L.lParent"
                         + " WHERE L.lParent=? AND M.lText=?", new String[]{"GC2BCDE", "Fundet fra kortet"})) {
                return c.moveToFirst() && c.getString(0).equals("Found it") && c.getInt(1) == 1;
            }
        });

        // The active cache shows its waypoints; a tap on the parking waypoint opens its dialog, which sets it as target.
        tap(55.68050, 12.57400);
        AlertDialog waypoint = AppHost.dialog(null);
        assertTrue(((TextView) waypoint.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().startsWith("Parkering"));
        AppHost.chooseItem(waypoint, 0);
        assertEquals(55.68050, map.getIntent().getDoubleExtra("targetLatitude", 0), 1e-9);

        // With the database gone, a note from the map says that it was not saved.
        assertTrue(database.delete());
        tap(55.68135, 12.5757);
        tap(55.68135, 12.5757);
        AppHost.chooseItem(AppHost.dialog(null), 3);
        AppHost.dialog(map.getString(R.string.save)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog failed = AppHost.dialog(map.getString(R.string.ok));
        assertEquals(map.getString(R.string.write_failed), ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
    }

    @Test public void cacheOutsideTheMapsOffersItsCountryMapAndOpensOnIt() throws Exception {
        File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
        MapServerStandin.populate(served);
        MapServerStandin server = MapServerStandin.start(served);
        try {
            openMap(false); // no position: the map opens on the stub map's centre at zoom 6, Aarhus in view
            awaitCount(10);
            // A tap on Mols Bjerge (Aarhus, outside the Copenhagen map) asks for Denmark's map; no is remembered, also after recreation.
            tap(56.2167, 10.5667);
            Bitmap waiting = screenshot("map-waiting-for-location");
            int[] at = new int[2];
            mapView().getLocationInWindow(at);
            // Inside the HUD's "waiting for location" box, right of its text: dark when the box is filled.
            assertTrue(Color.red(waiting.getPixel(at[0] + mapView().getWidth() - dp(18), at[1] + dp(38))) < 0x60);
            AlertDialog question = AppHost.dialog(map.getString(R.string.notice_yes));
            assertTrue(question.findViewById(android.R.id.message) instanceof TextView message && message.getText().toString().contains("Denmark"));
            question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.idle();
            assertTrue(!question.isShowing());
            controller.recreate();
            map = controller.get();
            awaitCount(10);
            for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
                assertTrue(!shown.isShowing() || !(shown instanceof AlertDialog alert) || alert.getButton(DialogInterface.BUTTON_POSITIVE) == null
                        || !map.getString(R.string.notice_yes).contentEquals(alert.getButton(DialogInterface.BUTTON_POSITIVE).getText()));

            // Yes on Moesgaard's question: the download screen finds europe/denmark.map on the server, the service
            // downloads it (its progress shown in the bar at the bottom), and the map opens on the cache.
            tap(56.08700, 10.22800);
            AppHost.dialog(map.getString(R.string.notice_yes)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
            while (!started.intent.getComponent().getClassName().equals(AutoMapDownloadActivity.class.getName()))
                started = shadowOf(map).getNextStartedActivityForResult(); // the list's start of this screen comes first
            controller.pause();
            ActivityController<AutoMapDownloadActivity> download = Robolectric.buildActivity(AutoMapDownloadActivity.class, started.intent).setup();
            Application app = RuntimeEnvironment.getApplication();
            List<String> bar = new ArrayList<>();
            app.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    View shown = download.get().findViewById(android.R.id.content).findViewWithTag(0x4753414B);
                    if (shown != null && shown.getVisibility() == View.VISIBLE) bar.add(((TextView) ((ViewGroup) shown).getChildAt(0)).getText().toString());
                }
            }, new IntentFilter("dk.alrino.cachedb.action.MAP_DOWNLOAD_STATUS"), Context.RECEIVER_NOT_EXPORTED);
            AppHost.idle(() -> shadowOf(app).peekNextStartedService() != null);
            Robolectric.buildService(MapDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            AppHost.idle(() -> { later(500); return download.get().isFinishing(); });
            assertTrue(bar.toString(), bar.stream().anyMatch(text -> text.startsWith(map.getString(R.string.preparing_download))));
            Activity amda = download.get();
            shadowOf(map).receiveResult(started.intent, shadowOf(amda).getResultCode(), shadowOf(amda).getResultIntent());
            controller.resume();
            Uri denmark = document("denmark.map");
            assertEquals(denmark, shadowOf(amda).getResultIntent().getData());
            assertEquals(Set.of(document("copenhagen.map").toString(), denmark.toString()), chosenMaps());
            AppHost.idle(() -> mapView() != null && mapView().getModel().mapViewPosition.getZoom() == 15);
            LatLong center = mapView().getModel().mapViewPosition.getCenter();
            assertEquals(56.087, center.latitude, 1e-6);
            assertEquals(10.228, center.longitude, 1e-6);
        } finally {
            server.stop();
        }
    }
}
