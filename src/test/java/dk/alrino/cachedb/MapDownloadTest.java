/*
 * Tests map browsing, downloading and update checks against a local map server serving sample map
 * files, with a documents provider over external storage. Downloads are started as
 * MapDownloadService intents and run by runService, which delivers each intent as its own start
 * command. Results are then read from preferences, files on disk and the browser's text. The
 * update tests first download maps so their versions are recorded, then rewrite the served files
 * and clear the catalog and weekly bookkeeping preferences so MapUpdateChecker probes again.
 */
package dk.alrino.cachedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dk.alrino.cachedb.stubs.AppHost;
import dk.alrino.cachedb.stubs.ExternalStorageProviderStandin;
import dk.alrino.cachedb.stubs.MapFileWriter;
import dk.alrino.cachedb.stubs.MapServerStandin;
import dk.alrino.cachedb.stubs.ShadowAllFilesAccess;
import dk.alrino.cachedb.stubs.ShadowDocumentsProviderQuery;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.map.reader.MapFile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The map download browser, MapDownloadService and the weekly update check against the map server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowAllFilesAccess.class}, qualifiers = "w411dp-h891dp-xxhdpi")
public class MapDownloadTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private MapServerStandin server;
    // Both the server's root and the place where the tests rewrite maps to offer newer versions.
    private File served;

    @Before public void setUp() throws Exception {
        ExternalStorageProviderStandin.register();
        // populate fills the folder with the sample catalog before the server starts on it.
        MapServerStandin.populate(served = folder.newFolder("served"));
        server = MapServerStandin.start(served);
    }

    @After public void tearDown() { server.stop(); }

    /** As a user: the root lists the continents, folders open, a tapped map downloads into the chosen folder. */
    @Test public void browserListsOpensAndDownloadsIntoChosenFolder() throws Exception {
        // setup takes the activity through create, start and resume; the root listing arrives
        // afterwards, hence the wait.
        MapDownloadActivity activity = Robolectric.buildActivity(MapDownloadActivity.class).setup().get();
        AppHost.idle(() -> find(activity, "Europe") != null);
        assertNotNull(find(activity, "North America"));
        click(find(activity, "Europe"));
        AppHost.idle(() -> find(activity, "Germany") != null);
        assertNotNull(find(activity, "Denmark.map"));
        click(find(activity, "Germany"));
        // A downloadable map's label joins the download symbol and the file name through
        // map_entry_label, while folders are matched by their plain name.
        String berlin = activity.getString(R.string.map_entry_label, activity.getString(R.string.map_entry_download_symbol), "berlin.map");
        AppHost.idle(() -> find(activity, berlin) != null);
        click(find(activity, berlin));
        // No map folder yet: the picker asks for one, then the download is confirmed.
        Uri tree = tree(new File(Environment.getExternalStorageDirectory(), "Maps"));
        // With no map folder stored, tapping a map opens the folder picker, answered here with a
        // tree URI under external storage.
        AppHost.answerFolderPicker(activity, tree);
        AppHost.dialog(activity.getString(R.string.download)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The screen only starts the service; Robolectric does not run started services itself, so
        // the test runs the started intent.
        runService(shadowOf(app).getNextStartedService());
        String done = activity.getString(R.string.map_download_status, "berlin.map", activity.getString(R.string.map_download_complete));
        AppHost.idle(() -> find(activity, done) != null);
        File map = new File(Environment.getExternalStorageDirectory(), "Maps/berlin.map");
        try (FileInputStream in = new FileInputStream(map)) {
            // Reading the bounding box shows that a whole, readable map file arrived, not just a
            // file name.
            assertEquals(52.33, new MapFile(in).boundingBox().minLatitude, 1e-6);
        }
        // Tapped again, the map is replaced in place.
        click(find(activity, berlin));
        AlertDialog replace = AppHost.dialog(activity.getString(R.string.download));
        assertEquals(activity.getString(R.string.confirm_map_replace, "berlin.map"), ((TextView) replace.findViewById(android.R.id.message)).getText().toString());
        replace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        runService(shadowOf(app).getNextStartedService());
        AppHost.idle(() -> find(activity, done) != null);
        // The second download replaced the file in place: the folder holds only berlin.map.
        assertEquals(List.of("berlin.map"), Arrays.asList(map.getParentFile().list()));
        // Back goes up one folder.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle(() -> find(activity, "Denmark.map") != null);
    }

    /**
     * Without the server the list says so; tapping the message loads it again once the server answers. A country's
     * download left before its lookup failed opens no list behind it.
     */
    @Test public void stoppedServerShowsNetworkErrorAndRetries() throws Exception {
        // Stopped first, so the country lookup fails.
        server.stop();
        Uri tree = tree(new File(Environment.getExternalStorageDirectory(), "Maps"));
        app.getSharedPreferences("cachedb", 0).edit().putString("map_root_uri", tree.toString()).commit();
        ActivityController<AutoMapDownloadActivity> download = Robolectric.buildActivity(AutoMapDownloadActivity.class,
                new Intent(app, AutoMapDownloadActivity.class).putExtra("country", "Denmark").putExtra("latitude", 56.1).putExtra("longitude", 10.2));
        AutoMapDownloadActivity left = download.get();
        // The lookup executor is a private field, read by reflection so a blocking task can be
        // queued ahead of the activity's own work.
        Field worker = AutoMapDownloadActivity.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ExecutorService lookup = (ExecutorService) worker.get(left);
        // A slow network: the lookup ends after the user has gone back.
        CountDownLatch back = new CountDownLatch(1);
        // The task waits on the latch, holding up the lookup that setup queues behind it until
        // after finish is called.
        lookup.execute(() -> { try { back.await(); } catch (InterruptedException ignored) { } });
        download.setup();
        left.finish();
        back.countDown();
        // shutdown still lets the queued tasks run; awaitTermination waits up to 20 seconds, so
        // the failed lookup has finished before the check.
        lookup.shutdown();
        assertTrue(lookup.awaitTermination(20, TimeUnit.SECONDS));
        AppHost.idle();
        // The finished activity must not open the download list when its lookup fails.
        assertNull(shadowOf(left).getNextStartedActivity());

        MapDownloadActivity activity = Robolectric.buildActivity(MapDownloadActivity.class).setup().get();
        String error = activity.getString(R.string.map_list_network_error);
        AppHost.idle(() -> find(activity, error) != null);
        // A new server on the same folder lets the retry succeed, and tapping the error text loads
        // the listing again.
        server = MapServerStandin.start(served);
        find(activity, error).performClick();
        AppHost.idle(() -> find(activity, "Europe") != null);
    }

    @Test public void catalogCrawlListsEveryMap() throws Exception {
        // crawl walks the catalog from ROOT, reading each folder's index with readIndex, and
        // returns only the map entries in the order shown.
        List<MapDownloadActivity.Entry> all = MapCatalog.crawl(MapDownloadActivity::readIndex);
        assertEquals(List.of("denmark.map", "mexico.map", "bayern.map", "berlin.map"), all.stream().map(MapDownloadActivity.Entry::name).toList());
        assertEquals(MapDownloadActivity.ROOT + "europe/germany/bayern.map", all.get(2).url());
        // modified keeps the index's text as shown; sizeSuffix gives the byte size with a leading
        // space and parentheses, here 1.5 KB.
        assertEquals("2024-04-21 03:15", all.get(2).modified());
        assertEquals(" (1.5 KB)", MapCatalog.sizeSuffix(app, all.get(2).size()));
    }

    /**
     * Maps enqueued with the service land in the map folder with their metadata; the weekly check then finds
     * nothing while the server's maps are equal, and a newer Last-Modified, or without a recorded version a
     * changed size, once they change.
     */
    @Test public void serviceDownloadsAndUpdateCheckerFindsNewerMaps() throws Exception {
        Uri tree = tree(new File(Environment.getExternalStorageDirectory(), "Maps"));
        app.getSharedPreferences("cachedb", 0).edit().putString("map_root_uri", tree.toString()).commit();
        String denmark = MapDownloadActivity.ROOT + "europe/denmark.map", berlin = MapDownloadActivity.ROOT + "europe/germany/berlin.map";
        // Both intents go to one service instance as two start commands.
        runService(enqueue("denmark.map", denmark, tree), enqueue("berlin.map", berlin, tree));
        // result stays empty until the download for this folder and URL has finished, then holds
        // the saved document's URI.
        AppHost.idle(() -> !MapDownloadService.result(app, tree.toString(), berlin).isEmpty());
        Uri berlinUri = Uri.parse(MapDownloadService.result(app, tree.toString(), berlin));
        // The saved map carries metadata of its folder, name and source URL.
        assertEquals(new MapMetadata.Info("germany", "berlin", berlin), MapMetadata.read(app, berlinUri));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Maps/denmark.map").isFile());
        // The version recorded for each URL is the server's Last-Modified time in epoch
        // milliseconds.
        assertEquals(Instant.parse("2024-04-20T10:10:00Z").toEpochMilli(), app.getSharedPreferences("map_download_versions", 0).getLong(denmark, 0));

        // The app's start fetched the catalog before the server was up; ten minutes later it may try again.
        app.getSharedPreferences("mapsforge_full_catalog", 0).edit().remove("last_attempt").commit();
        long now = System.currentTimeMillis();
        // Right after downloading nothing is newer, so check returns null rather than an empty
        // batch.
        assertNull(MapUpdateChecker.check(app, now));
        // Rewriting the served files with later dates and other bounds changes both their
        // Last-Modified time and their size.
        MapFileWriter.write(new File(served, "europe/denmark.map"), 54.5, 8.0, 57.8, 12.7, Instant.parse("2024-05-01T10:00:00Z").toEpochMilli());
        MapFileWriter.write(new File(served, "europe/germany/berlin.map"), 52.0, 13.0, 53.0, 14.5, Instant.parse("2024-04-21T02:58:00Z").toEpochMilli());
        // A week later; berlin.map came before versions were recorded.
        app.getSharedPreferences("map_weekly_updates", 0).edit().remove("week").commit();
        // Without a recorded version, berlin can only be judged by its size.
        app.getSharedPreferences("map_download_versions", 0).edit().remove(berlin).commit();
        MapUpdateChecker.Batch batch = MapUpdateChecker.check(app, now);
        // Both maps are offered, berlin first, and the update carries the server's new size.
        assertEquals(List.of("berlin.map", "denmark.map"), batch.updates().stream().map(MapUpdateChecker.Update::name).toList());
        assertEquals(new File(served, "europe/germany/berlin.map").length(), batch.updates().get(0).remoteSize());
    }

    /**
     * From the list's settings: the active maps row opens the map screen's chooser; "update maps" probes now though
     * this week's check already ran, offers a postponed batch at once, and says so when the server can't be reached.
     */
    @Test public void settingsChooseActiveMapsAndCheckForUpdatesNow() throws Exception {
        server.news("");
        AppHost.prepare();
        MainActivity activity = AppHost.firstStart().get();
        Uri tree = tree(new File(Environment.getExternalStorageDirectory(), "Maps"));
        app.getSharedPreferences("cachedb", 0).edit().putString("map_root_uri", tree.toString()).commit();
        String denmark = MapDownloadActivity.ROOT + "europe/denmark.map";
        runService(enqueue("denmark.map", denmark, tree));
        AppHost.idle(() -> !MapDownloadService.result(app, tree.toString(), denmark).isEmpty());
        app.getSharedPreferences("mapsforge_full_catalog", 0).edit().remove("last_attempt").commit();
        // The check runs and finds nothing; the denmark rewrite after it makes a newer map, which
        // only a forced probe can find this week.
        assertNull(MapUpdateChecker.check(app, System.currentTimeMillis()));
        MapFileWriter.write(new File(served, "europe/denmark.map"), 54.5, 8.0, 57.8, 12.7, Instant.parse("2024-05-01T10:00:00Z").toEpochMilli());

        TextView active = settingsRow(activity, activity.getString(R.string.active_maps));
        // Zero of one maps selected: the quantity 1 picks the plural form, and 0 and 1 fill its
        // text.
        assertEquals(activity.getString(R.string.display_two_lines, activity.getString(R.string.active_maps),
                activity.getResources().getQuantityString(R.plurals.selected_maps, 1, 0, 1)), active.getText().toString());
        active.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser is MapActivity started with chooseMap set.
        assertTrue(chooser.getBooleanExtra("chooseMap", false));

        settingsRow(activity, activity.getString(R.string.update_maps)).performClick();
        AlertDialog offer = AppHost.dialog(activity.getString(R.string.update_maps));
        assertEquals(activity.getString(R.string.map_update_question_one, "Denmark"), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Neutral postpones the batch, the next tap offers it again at once, and negative then
        // dismisses it.
        offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settingsRow(activity, activity.getString(R.string.update_maps)).performClick();
        offer = AppHost.dialog(activity.getString(R.string.update_maps));
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // With the server down, the probe reports one error in a dialog.
        server.stop();
        settingsRow(activity, activity.getString(R.string.update_maps)).performClick();
        String error = activity.getString(R.string.map_update_errors, 1);
        AppHost.idle(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && find(d.getWindow().getDecorView(), error) != null));
    }

    /** Opens the list's settings and returns the row whose text starts with title. */
    private static TextView settingsRow(MainActivity activity, String title) {
        // Each call opens the settings dialog afresh from the menu and searches the latest dialog.
        shadowOf(activity).clickMenuItem(R.string.settings);
        AppHost.idle();
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title);
    }

    // An enqueue intent naming the file, its URL on the server and the target folder tree.
    private Intent enqueue(String name, String url, Uri tree) {
        return new Intent(app, MapDownloadService.class).setAction(MapDownloadService.ACTION_ENQUEUE)
                .putExtra("name", name).putExtra("url", url).putExtra("root", tree.toString());
    }

    /** Runs the service as the system does for each start request. */
    private static void runService(Intent... starts) {
        // The first intent creates the service; later ones go to the same controller, with start
        // ids counting up from 1.
        ServiceController<MapDownloadService> service = Robolectric.buildService(MapDownloadService.class, starts[0]).create().startCommand(0, 1);
        for (int i = 1; i < starts.length; i++) service.withIntent(starts[i]).startCommand(0, i + 1);
    }

    /** A folder under external storage as the folder picker returns it. */
    private static Uri tree(File dir) {
        dir.mkdirs();
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProviderStandin.AUTHORITY, ExternalStorageProviderStandin.documentId(dir));
    }

    // The click goes to the label's parent row, since that is the view that is made to handle it.
    private static void click(TextView label) { ((View) label.getParent()).performClick(); AppHost.idle(); }

    /** The first text view whose text contains the given text. */
    private static TextView find(MapDownloadActivity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

    private static TextView find(View view, String text) {
        // Matches by substring, so a label with a leading symbol or an added status still matches.
        if (view instanceof TextView t && t.getText().toString().contains(text)) return t;
        if (view instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { TextView found = find(g.getChildAt(i), text); if (found != null) return found; }
        return null;
    }
}
