/*
 * Robolectric tests that start the app on a sample database, tap a cache's row in the list and
 * then drive the detail screen through its toolbar menu, dialogs, tabs and child screens. Each
 * result is checked on screen and also by reading the SQLite files directly with SQL, so the
 * assertions show what a save actually wrote. Each test must call open first, because it fills the
 * db, list and detail fields the other helpers read. Most saves recreate the detail activity, so
 * the screen is always fetched again through the controller and saveAndWait waits until a new
 * instance has replaced the old one.
 */
package dk.alrino.cachedb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import dk.alrino.cachedb.stubs.AppHost;
import dk.alrino.cachedb.stubs.ShadowAllFilesAccess;
import dk.alrino.cachedb.stubs.ShadowDocumentsProviderQuery;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 10-13: the cache detail screen, its local logs and images, opened from the list after the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowAllFilesAccess.class})
public class CacheDetailTest {
    // The database file returned by AppHost.prepare; query(String) reads it, and tests also delete
    // it or lock it from a second connection to make the app's writes fail.
    private File db;
    // Kept so that row() can bind rows again later and a test can run the list through pause, stop
    // and restart to see a refreshed distance.
    private ActivityController<MainActivity> list;
    // Its get() returns a new activity after each write that recreates the screen, so code goes
    // through screen() rather than holding a reference.
    private ActivityController<CacheDetailActivity> detail;

    /** Starts the app on the sample database and taps the list row of the cache named name. */
    private CacheDetailActivity open(String name) throws Exception {
        // The database is prepared before the first start, and a position is given after it, so
        // the list has a position to measure from.
        db = AppHost.prepare();
        list = AppHost.firstStart();
        // These coordinates are the own position: the waypoint test expects a new waypoint stored
        // at exactly 55.6761, 12.5683, and the distance check measures from here.
        AppHost.locate(55.6761, 12.5683);
        MainActivity main = list.get();
        row(name).performClick();
        // The detail screen is built from the intent the row's tap started, so it receives the
        // same extras the list sends, such as the "index" path read in the coordinates test.
        detail = Robolectric.buildActivity(CacheDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return detail.get();
    }

    /** The list's row of the cache named name, bound as the list binds it, with the list scrolled to it. */
    private View row(String name) {
        RecyclerView rows = list.get().findViewById(R.id.cacheList);
        RecyclerView.Adapter<?> adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound by hand instead of reading the RecyclerView's
            // children, so a row is found even if it is not laid out on screen; its itemView
            // carries whatever click handling the binding attached.
            RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            ((RecyclerView.Adapter) adapter).bindViewHolder(row, i);
            // contentEquals compares the String with the CharSequence from getText without
            // converting it; rows with any other name are skipped.
            if (!name.contentEquals(((TextView) row.itemView.findViewById(R.id.name)).getText())) continue;
            rows.scrollToPosition(i);
            AppHost.idle();
            return row.itemView;
        }
        // Null when no row has that name, so a caller's performClick then fails with a
        // NullPointerException.
        return null;
    }

    /** Waits for the write failure's message on the activity. */
    private static void writeFailedShown(Activity activity) {
        // The dialog is looked up by the text of its button, here OK, and its message must be the
        // write-failure string.
        AlertDialog failed = AppHost.dialog(activity.getString(R.string.ok));
        assertEquals(activity.getString(R.string.write_failed), ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
    }

    // Fetched again on every call because a saved change gives the controller a new activity.
    private CacheDetailActivity screen() { return detail.get(); }

    private static Menu menuOf(Activity activity) {
        // The menu is taken from the first MaterialToolbar under the decor view, so items are
        // found as the toolbar shows them.
        return ((MaterialToolbar) views(activity.getWindow().getDecorView(), MaterialToolbar.class).get(0)).getMenu();
    }

    // Returns what the activity's onOptionsItemSelected returns for the item with that title, and
    // false when no item has it; tests use the false result to prove an item is no longer offered.
    private static boolean choose(Activity activity, int title) {
        Menu menu = menuOf(activity);
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) return activity.onOptionsItemSelected(menu.getItem(i));
        return false;
    }

    private AlertDialog dialogAfter(int title, int positive) {
        // The menu item must exist and be handled before the dialog, found by its positive
        // button's text, is returned.
        assertTrue(choose(screen(), title));
        return AppHost.dialog(screen().getString(positive));
    }

    /** Taps the dialog's positive button and waits until the write has recreated the screen. */
    private void saveAndWait(AlertDialog dialog) {
        // The current instance is captured before the click; the wait ends once screen() returns a
        // different one, which shows the write finished and recreated the activity.
        CacheDetailActivity before = screen();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(() -> screen() != before);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add((T) root);
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        return found;
    }

    // The dialog's edit fields in layout order: in the log dialog index 0 is the date and index 1
    // the text.
    private static List<EditText> fields(AlertDialog dialog) { return views(dialog.getWindow().getDecorView(), EditText.class); }

    // Texts of every TextView under the view with that id, nested ones included, in layout order.
    private List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(screen().findViewById(id), TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    private String text(int id) { return ((TextView) screen().findViewById(id)).getText().toString(); }

    private int tab() { return ((TabLayout) screen().findViewById(R.id.tabs)).getSelectedTabPosition(); }

    // Opened read-only and closed after each query, so the test's connection is not held while the
    // app writes.
    private static String query(File file, String sql) {
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery(sql, null)) {
            StringBuilder rows = new StringBuilder();
            while (cursor.moveToNext()) {
                // Each column is read as a string, with "|" between columns and ";" after each
                // row; no rows gives "". A NULL column would add the word null, so "0||0;" means
                // an empty text value.
                for (int i = 0; i < cursor.getColumnCount(); i++) rows.append(i == 0 ? "" : "|").append(cursor.getString(i));
                rows.append(';');
            }
            return rows.toString();
        }
    }

    private String query(String sql) { return query(db, sql); }

    // The log at index 2 is the only one already marked pending, while the first is not, showing
    // the mark comes from the local log store.
    @Test public void showsTheFiveTabsAndPagesAndZoomsItsImages() throws Exception {
        open("Rundetårns trapper");
        assertEquals(5, ((TabLayout) screen().findViewById(R.id.tabs)).getTabCount());
        assertEquals("Rundetårns trapper", text(R.id.cacheTitle));
        assertEquals(3, ((ViewGroup) screen().findViewById(R.id.attributesGrid)).getChildCount());
        assertEquals(View.GONE, screen().findViewById(R.id.correctedBadge).getVisibility());
        String html = shadowOf((android.webkit.WebView) screen().findViewById(R.id.description)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Multi med to stadier.<hr><p>Tæl trinene på vej op.</p></body>"));
        List<String> logs = texts(R.id.logsContent);
        assertEquals(3, logs.size());
        String pending = screen().getString(R.string.pending_log_symbol);
        assertTrue(logs.get(2).startsWith(pending + "Write note") && !logs.get(0).startsWith(pending));
        assertEquals(3, ((ViewGroup) screen().findViewById(R.id.waypointsContent)).getChildCount());

        List<ImageView> previews = views(screen().findViewById(R.id.imagesContent), ImageView.class);
        assertEquals(2, previews.size());
        // The second of two previews opens the viewer at "2 / 2", where next is hidden; one step
        // back makes previous hidden instead.
        previews.get(1).performClick();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(screen()).getNextStartedActivity()).setup().visible().get();
        List<TextView> controls = views(viewer.getWindow().getDecorView(), TextView.class);
        // Previous, next and counter are the first three TextViews in the viewer's layout order.
        TextView previous = controls.get(0), next = controls.get(1), counter = controls.get(2);
        assertEquals("2 / 2", counter.getText().toString());
        assertEquals(View.INVISIBLE, next.getVisibility());
        previous.performClick();
        assertEquals("1 / 2", counter.getText().toString());
        assertEquals(View.INVISIBLE, previous.getVisibility());
        // A pinch that spreads two fingers from 100 to 500 px apart zooms in, within the 6x limit.
        ZoomImageView image = views(viewer.getWindow().getDecorView(), ZoomImageView.class).get(0);
        // A known 200 by 100 bitmap gives a defined fitted matrix to compare against; index 0 of
        // the matrix values is the horizontal scale.
        image.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        AppHost.idle();
        float[] fitted = new float[9], zoomed = new float[9];
        image.getImageMatrix().getValues(fitted);
        // Spreading from 100 to 500 px is a 5x gesture; the check accepts any scale above 2x and
        // at most 6x the fitted one.
        pinch(image, 300, 100, 500);
        image.getImageMatrix().getValues(zoomed);
        assertTrue(zoomed[0] > 2 * fitted[0] && zoomed[0] <= 6 * fitted[0] + 1e-3);
        // Panned, then zoomed back out to 1x by a pinch around another point: fitted and centred again.
        long time = SystemClock.uptimeMillis();
        // A 150 px drag to the right pans the zoomed image before zooming out.
        image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 400, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 450, 400, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 450, 400, 0));
        // Closing from 900 to 100 px shrinks by 9x, below 1x, so the fitted matrix must return in
        // full, translation included, within 1e-3.
        pinch(image, 500, 900, 100);
        float[] back = new float[9];
        image.getImageMatrix().getValues(back);
        assertArrayEquals(fitted, back, 1e-3f);
    }

    // Sends seven events 20 ms apart: one finger down, a second finger down, then five moves with
    // the fingers placed symmetrically around x at y 400.
    private static void pinch(View view, float x, float from, float to) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        long time = SystemClock.uptimeMillis();
        for (int step = 0; step <= 6; step++) {
            // The gap stays at from for steps 0 and 1 and then moves linearly to to by step 6; for
            // 100 to 500 the gaps are 100, 100, 180, 260, 340, 420, 500.
            float gap = from + (to - from) * Math.max(0, step - 1) / 5;
            at[0].x = x - gap / 2; at[1].x = x + gap / 2; at[0].y = at[1].y = 400;
            // The second pointer going down is ACTION_POINTER_DOWN with pointer index 1 shifted
            // into the index bits by 8.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << 8) : MotionEvent.ACTION_MOVE;
            // The pointer count is 1 for the first event and 2 afterwards, so only the first entry
            // of the arrays is used for the down event.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20L * step, action, step == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test public void foundLogLandsInLogsAndLocalStoreAndShowsTheLogsTab() throws Exception {
        open("Rundetårns trapper");
        // The screen opens on the first tab; a saved log switches it to the logs tab at index 2.
        assertEquals(0, tab());
        AlertDialog log = dialogAfter(R.string.mark_found, R.string.save);
        fields(log).get(1).setText("Linje et\nLinje to <3");
        saveAndWait(log);
        assertEquals(2, tab());
        String today = LocalDate.now().toString();
        // Local logs have negative lLogId values; the text is stored exactly as typed, with its
        // line break and "<", and lHasHtml 0.
        assertEquals("Found it|" + today + "|0|Linje et\nLinje to <3;", query("SELECT lType,lDate,lHasHtml,lText FROM Logs"
                + " JOIN LogMemo USING (lParent,lLogId) WHERE lParent='GC2BCDE' AND lLogId<0 AND lType='Found it'"));
        // The cache becomes found today, with DNF 0.
        assertEquals("1|" + today + "|0;", query("SELECT Found,FoundByMeDate,DNF FROM Caches WHERE Code='GC2BCDE'"));
        List<LocalLogEntry> stored = LocalLogStore.all(screen());
        assertEquals(1, stored.size());
        assertEquals(db, stored.get(0).database());
        // The single entry in the local store points at this database and holds the same negative
        // log id the Logs table got.
        assertEquals(query("SELECT lLogId FROM Logs WHERE lType='Found it' AND lLogId<0"), stored.get(0).log().id() + ";");
        // Written as plain text, the log keeps its line break and its "<" when shown.
        List<String> logs = texts(R.id.logsContent);
        // The new log comes fourth, after the three sample logs, and carries the pending mark.
        assertTrue(logs.get(3).startsWith(screen().getString(R.string.pending_log_symbol) + "Found it"));
        assertTrue(logs.get(3).endsWith("Linje et\nLinje to <3"));
    }

    @Test public void localLogEditedExportedWithUtcTimesAndDeleted() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The JVM-wide default zone is fixed so local times turn into predictable UTC times, and
        // it is restored in finally so other tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
        try {
            open("Rundetårns trapper");
            for (String[] visit : new String[][] {{"2025-01-05", "Vinter"}, {"2025-07-01", "Sommer"}}) {
                // The winter visit is saved as a not-found log and the summer one as a note, each
                // with its date typed into the first field.
                AlertDialog log = dialogAfter(visit[1].equals("Vinter") ? R.string.mark_not_found : R.string.write_note, R.string.save);
                fields(log).get(0).setText(visit[0]);
                fields(log).get(1).setText(visit[1]);
                saveAndWait(log);
            }
            // The summer visit without a time, as a stored log may be.
            try (SQLiteDatabase store = SQLiteDatabase.openDatabase(new File(screen().getFilesDir(), "local_logs.db3").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
                // Blanks the stored time of the summer visit in the app's local store, so the
                // export must handle a log without a time.
                store.execSQL("UPDATE queue SET time='' WHERE date='2025-07-01'");
            }
            List<TextView> logs = views(screen().findViewById(R.id.logsContent), TextView.class);
            // Tapping the last log opens the local logs screen.
            logs.get(logs.size() - 1).performClick();
            Intent editor = shadowOf(screen()).getNextStartedActivity();
            LocalLogsActivity local = Robolectric.buildActivity(LocalLogsActivity.class, editor).setup().get();
            List<CheckBox> rows = views(local.getWindow().getDecorView(), CheckBox.class);
            assertEquals(2, rows.size());
            // The summer visit comes first, so rows run newest first, and both are checked because
            // neither has been exported.
            assertTrue(rows.get(0).getText().toString().contains("Sommer") && rows.get(0).isChecked() && rows.get(1).isChecked());

            // The DNF becomes a find with new text.
            views(local.getWindow().getDecorView(), View.class).stream()
                    .filter(view -> local.getString(R.string.edit_log).contentEquals(String.valueOf(view.getContentDescription())))
                    .reduce((first, second) -> second).orElseThrow().performClick();
            AlertDialog edit = AppHost.dialog(local.getString(R.string.save));
            // Spinner position 0 is the found type, as the Logs query below confirms.
            views(edit.getWindow().getDecorView(), Spinner.class).get(0).setSelection(0);
            fields(edit).get(1).setText("Vinter \"fundet\"");
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits until the second row shows the new text, which means the edit has been written
            // and the list redrawn.
            AppHost.idle(() -> views(local.getWindow().getDecorView(), CheckBox.class).get(1).getText().toString().contains("fundet"));
            assertEquals("Found it;", query("SELECT lType FROM Logs WHERE lLogId<0 AND lDate='2025-01-05'"));
            // The cache's found date becomes the log's own date, not today.
            assertEquals("1|2025-01-05|0;", query("SELECT Found,FoundByMeDate,DNF FROM Caches WHERE Code='GC2BCDE'"));

            // After the export every row reads as already exported and is unchecked.
            assertTrue(choose(local, R.string.export_visits));
            AppHost.idle(() -> views(local.getWindow().getDecorView(), CheckBox.class).stream()
                    .allMatch(row -> row.getText().toString().contains(local.getString(R.string.already_exported)) && !row.isChecked()));
            // The visits file lies two directories above the database, named with 12 digits after
            // the prefix; exactly one is written.
            File[] files = db.getParentFile().getParentFile().listFiles((dir, name) -> name.matches("geocaching_visits_\\d{12}\\.txt"));
            assertEquals(1, files.length);
            // Newest visit first; the blank time as noon UTC of its date, the local time as UTC (winter +1 h).
            assertEquals("GC2BCDE,2025-07-01T12:00:00Z,Write note,\"Sommer\"\r\n"
                    + "GC2BCDE," + utc("2025-01-05") + ",Found it,\"Vinter \"\"fundet\"\"\"\r\n",
                    Files.readString(files[0].toPath()));
            // Both exported logs are counted, and both are in the global set of exported logs.
            assertEquals(2L, local.getSharedPreferences("export_statistics", 0).getLong("total_exported_logs", 0));
            assertEquals(2, local.getSharedPreferences("exported_logs", 0).getStringSet("global", null).size());

            views(local.getWindow().getDecorView(), View.class).stream()
                    .filter(view -> local.getString(R.string.edit_log).contentEquals(String.valueOf(view.getContentDescription())))
                    .reduce((first, second) -> second).orElseThrow().performClick();
            // The edit dialog's neutral button starts the delete, and its confirm dialog is found
            // by its Delete button.
            AppHost.dialog(local.getString(R.string.save)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            AppHost.dialog(local.getString(R.string.delete)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle(() -> views(local.getWindow().getDecorView(), CheckBox.class).size() == 1);
            assertEquals("", query("SELECT lLogId FROM Logs WHERE lLogId<0 AND lDate='2025-01-05'"));
            // With its only find deleted, the cache goes back to not found, with an empty date and
            // DNF 0.
            assertEquals("0||0;", query("SELECT Found,FoundByMeDate,DNF FROM Caches WHERE Code='GC2BCDE'"));
            assertEquals(1, LocalLogStore.all(local).size());

            // Back on the detail screen, the logs tab shows the exported note without the pending mark.
            CacheDetailActivity before = screen();
            // Pausing and resuming recreates the screen, which stays on the logs tab.
            detail.pause().resume();
            AppHost.idle(() -> screen() != before);
            assertEquals(2, tab());
            // The fourth log is the exported note, which now starts without the pending mark.
            assertTrue(texts(R.id.logsContent).get(3).startsWith("Write note · 2025-07-01"));

            // With the database locked by another writer, an edit says that it was not saved.
            try (SQLiteDatabase other = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
                // The second connection holds an open write transaction, and the no-op UPDATE
                // takes the write lock, so the app's save cannot write.
                other.beginTransaction();
                other.execSQL("UPDATE Caches SET UserFlag=UserFlag");
                // findFirst picks the first row's edit button, the summer note.
                views(local.getWindow().getDecorView(), View.class).stream()
                        .filter(view -> local.getString(R.string.edit_log).contentEquals(String.valueOf(view.getContentDescription())))
                        .findFirst().orElseThrow().performClick();
                AppHost.dialog(local.getString(R.string.save)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                writeFailedShown(local);
                // Ends without marking the transaction successful, so the no-op change is rolled
                // back.
                other.endTransaction();
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The app's log of that date at its stored local time, as UTC in the visits file's form. */
    private String utc(String date) {
        // The trailing ";" from query is removed before parsing; a stored 10:30:00 on 2025-01-05
        // would become 2025-01-05T09:30:00Z in Copenhagen winter time.
        String time = query("SELECT lTime FROM Logs WHERE lLogId<0 AND lDate='" + date + "'").replace(";", "");
        return LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(time)).atZone(ZoneId.of("Europe/Copenhagen"))
                .withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
    }

    @Test public void correctedCoordinatesSetThenClearedAndAnInvalidOneWritesNothing() throws Exception {
        open("Rundetårns trapper");
        // The distance shown before the change, to prove later that the row changed.
        CharSequence listed = ((TextView) row("Rundetårns trapper").findViewById(R.id.distance)).getText();
        String before = query("SELECT Latitude,Longitude,LatOriginal,HasCorrected,LastUserDate FROM Caches WHERE Code='GC2BCDE'");
        AlertDialog corrected = dialogAfter(R.string.set_corrected_coordinates, R.string.save);
        EditText coordinate = fields(corrected).get(0);
        // 99 minutes is out of range, so the dialog stays open with an error on the field and the
        // database row keeps its earlier values.
        coordinate.setText("N 55 99.000 E 12 34.500");
        CacheDetailActivity screen = screen();
        corrected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(screen.getString(R.string.invalid_coordinate), String.valueOf(coordinate.getError()));
        assertTrue(corrected.isShowing());
        assertEquals(before, query("SELECT Latitude,Longitude,LatOriginal,HasCorrected,LastUserDate FROM Caches WHERE Code='GC2BCDE'"));

        coordinate.setText("N55 41.000 E12 34.500");
        saveAndWait(corrected);
        // N55 41.000 is 55 + 41/60 = 55.683333…, E12 34.500 is 12.575; the earlier position is
        // kept in LatOriginal and LonOriginal, and HasCorrected becomes 1.
        assertEquals("55.68333333333333|12.575|55.68135|12.57570|1;",
                query("SELECT Latitude,Longitude,LatOriginal,LonOriginal,HasCorrected FROM Caches WHERE Code='GC2BCDE'"));
        // The index file named by the detail intent's "index" extra gets the corrected latitude
        // too.
        File index = new File(screen().getIntent().getStringExtra("index"));
        assertEquals("55.683333;", query(index, "SELECT printf('%.6f', Latitude) FROM cache_search WHERE Code='GC2BCDE'"));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.correctedBadge).getVisibility());
        // The corrected position and the original one, N 55° 40.881, are both shown.
        assertTrue(text(R.id.coordinates).contains("N 55° 41.000  E 012° 34.500") && text(R.id.coordinates).contains("N 55° 40.881"));
        // Back on the list, the row measures from the corrected position.
        float[] meters = new float[1];
        // The expected row text is the distance from the own position to the corrected point,
        // rounded to whole meters.
        Location.distanceBetween(55.6761, 12.5683, 55 + 41 / 60.0, 12.575, meters);
        String distance = screen().getString(R.string.distance_meters_value, Math.round(meters[0]));
        // Cycling the list's lifecycle lets it refresh; the wait ends when the row shows the new
        // distance.
        list.pause().stop().restart().start().resume();
        AppHost.idle(() -> distance.contentEquals(((TextView) row("Rundetårns trapper").findViewById(R.id.distance)).getText()));
        assertFalse(distance.contentEquals(listed));

        saveAndWait(dialogAfter(R.string.clear_corrected_coordinates, R.string.clear));
        // Clearing copies the original back into Latitude and Longitude and sets LatOriginal to
        // 0.0 and HasCorrected to 0, in both the database and the index.
        assertEquals("55.68135|12.5757|0.0|0;", query("SELECT Latitude,Longitude,LatOriginal,HasCorrected FROM Caches WHERE Code='GC2BCDE'"));
        assertEquals("55.681350;", query(index, "SELECT printf('%.6f', Latitude) FROM cache_search WHERE Code='GC2BCDE'"));
        assertEquals(View.GONE, screen().findViewById(R.id.correctedBadge).getVisibility());
        // Once cleared, the menu no longer offers to clear.
        assertFalse(choose(screen(), R.string.clear_corrected_coordinates));
    }

    @Test public void userNoteFlagAndMarkingsSavedOnceShowEachListOnce() throws Exception {
        open("Rundetårns trapper");
        AlertDialog note = dialogAfter(R.string.edit_user_note, R.string.save);
        fields(note).get(0).setText("Ny note");
        saveAndWait(note);
        assertEquals("Ny note|1;", query("SELECT UserNote,HasUserNote FROM CacheMemo JOIN Caches USING (Code) WHERE Code='GC2BCDE'"));
        assertTrue(text(R.id.userNote).endsWith("Ny note"));

        CacheDetailActivity unflagged = screen();
        assertTrue(choose(screen(), R.string.add_flag));
        // Adding the flag recreates the screen; afterwards the add item is gone from the menu.
        AppHost.idle(() -> screen() != unflagged);
        assertEquals("1;", query("SELECT UserFlag FROM Caches WHERE Code='GC2BCDE'"));
        assertTrue(text(R.id.status).contains(screen().getString(R.string.flagged)));
        assertFalse(choose(screen(), R.string.add_flag));

        AlertDialog markings = dialogAfter(R.string.markings, R.string.save);
        List<CheckBox> boxes = views(markings.getWindow().getDecorView(), CheckBox.class);
        // The second checkbox is Solved.
        assertEquals("Solved", boxes.get(1).getText().toString());
        boxes.get(1).setChecked(true);
        fields(markings).get(0).setText("grøn");
        markings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The markings save is waited on by the dialog closing instead of a new screen.
        AppHost.idle(() -> !markings.isShowing());
        // Checked is stored as the text false, Solved as 1.
        assertEquals("1|false|grøn;", query("SELECT Solved,Checked,Tag FROM Custom WHERE cCode='GC2BCDE'"));
        assertTrue(text(R.id.userFields).endsWith("Solved: Yes\nTag: grøn"));
        // These counts match those before any save, so redrawing after each change shows each list
        // once, not twice.
        assertEquals(3, ((ViewGroup) screen().findViewById(R.id.attributesGrid)).getChildCount());
        assertEquals(3, ((ViewGroup) screen().findViewById(R.id.logsContent)).getChildCount());
        assertEquals(3, ((ViewGroup) screen().findViewById(R.id.waypointsContent)).getChildCount());
        assertEquals(2, views(screen().findViewById(R.id.imagesContent), ImageView.class).size());

        // With the database gone, a note says that it was not saved.
        assertTrue(db.delete());
        note = dialogAfter(R.string.edit_user_note, R.string.save);
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        writeFailedShown(screen());
    }

    @Test public void waypointsAddedAtOwnPositionProjectedEditedAndDeleted() throws Exception {
        open("Rundetårns trapper");
        screen().findViewById(R.id.addWaypoint).performClick();
        AlertDialog add = AppHost.dialog(screen().getString(R.string.save));
        // The add dialog starts at the own position: 0.6761 degrees is 40.566 minutes and 0.5683
        // degrees is 34.098 minutes.
        assertEquals("N 55° 40.566  E 012° 34.098", fields(add).get(1).getText().toString());
        fields(add).get(0).setText("Her");
        saveAndWait(add);
        // The waypoints tab is at index 3.
        assertEquals(3, tab());
        assertEquals("55.6761|12.5683|1;", query("SELECT cLat,cLon,cByUser FROM Waypoints WHERE cName='Her'"));

        screen().findViewById(R.id.projectWaypoint).performClick();
        AlertDialog project = AppHost.dialog(screen().getString(R.string.save));
        List<EditText> fields = fields(project);
        fields.get(0).setText("Projiceret");
        fields.get(1).setText("N55 40.000 E12 30.000");
        fields.get(2).setText("360");
        fields.get(3).setText("1000");
        // With bearing 360 the save is refused and the error appears on the distance field; "90,0"
        // with a decimal comma is then accepted.
        project.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(screen().getString(R.string.invalid_projection), String.valueOf(fields.get(3).getError()));
        fields.get(2).setText("90,0");
        saveAndWait(project);
        String[] end = query("SELECT cLat,cLon FROM Waypoints WHERE cName='Projiceret'").replace(";", "").split("\\|");
        float[] measured = new float[2];
        // distanceBetween returns the distance in measured[0] and the initial bearing in
        // measured[1], so the end point is 1000 m away due east.
        Location.distanceBetween(55 + 40 / 60.0, 12.5, Double.parseDouble(end[0]), Double.parseDouble(end[1]), measured);
        assertEquals(1000, measured[0], 0.01);
        assertEquals(90, measured[1], 0.01);
        assertEquals(55.666666, Double.parseDouble(end[0]), 1e-5);
        assertEquals(12.515891, Double.parseDouble(end[1]), 1e-5);

        // Only the user's own waypoint offers "edit"; its dialog saves and deletes it.
        List<TextView> rows = views(screen().findViewById(R.id.waypointsContent), TextView.class);
        rows.get(0).performClick();
        // A sample waypoint's menu has four items, so index 4 used below exists only for the
        // user's own waypoint.
        assertEquals(4, AppHost.dialog(null).getListView().getCount());
        AppHost.dialog(null).dismiss();
        rows.stream().filter(row -> row.getText().toString().startsWith("U1A2B3C")).findFirst().orElseThrow().performClick();
        AppHost.chooseItem(AppHost.dialog(null), 4);
        AlertDialog edit = AppHost.dialog(screen().getString(R.string.save));
        fields(edit).get(0).setText("Final");
        fields(edit).get(1).setText("N55 40.900 E12 34.600");
        saveAndWait(edit);
        // The name changes and the existing comment is kept.
        assertEquals("Final|Mulig final?;", query("SELECT cName,cComment FROM Waypoints JOIN WayMemo USING (cParent,cCode) WHERE cCode='U1A2B3C'"));
        assertEquals(55 + 40.9 / 60, Double.parseDouble(query("SELECT cLat FROM Waypoints WHERE cCode='U1A2B3C'").replace(";", "")), 1e-9);
        views(screen().findViewById(R.id.waypointsContent), TextView.class).stream()
                .filter(row -> row.getText().toString().startsWith("U1A2B3C")).findFirst().orElseThrow().performClick();
        AppHost.chooseItem(AppHost.dialog(null), 4);
        // The neutral button starts the delete, which its confirm dialog's Delete button finishes.
        AppHost.dialog(screen().getString(R.string.save)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        saveAndWait(AppHost.dialog(screen().getString(R.string.delete)));
        assertEquals("", query("SELECT cCode FROM Waypoints WHERE cCode='U1A2B3C'"));
        // Three sample waypoints plus two added, minus the deleted one, leaves four rows.
        assertEquals(4, ((ViewGroup) screen().findViewById(R.id.waypointsContent)).getChildCount());
    }

    @Test public void mapNavigationOnlineAndCopySendTheirIntents() throws Exception {
        CacheDetailActivity screen = open("Rundetårns trapper");
        assertTrue(choose(screen, R.string.offline_map));
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("GC2BCDE", map.getStringExtra("code"));
        assertEquals(55.68135, map.getDoubleExtra("latitude", 0), 1e-9);
        // The map gets the cache, its position and the path of the database it came from.
        assertEquals(db.getPath(), map.getStringExtra("sourceDatabase"));

        assertTrue(choose(screen, R.string.open_navigation_app));
        // The label is percent-encoded in UTF-8: å is %C3%A5, a space %20 and the comma %2C.
        assertEquals("geo:55.68135,12.5757?q=55.68135%2C12.5757(Rundet%C3%A5rns%20trapper)",
                shadowOf(screen).getNextStartedActivity().getData().toString());
        assertTrue(choose(screen, R.string.show_online));
        Intent online = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://coord.info/GC2BCDE", online.getData().toString());
        // The online page goes through a selector with the browser category, so it opens in a
        // browser app.
        assertTrue(online.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertTrue(choose(screen, R.string.copy_coordinates));
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        // Coordinates are copied in degrees and minutes, with the longitude padded to three
        // digits.
        assertEquals("N 55° 40.881  E 012° 34.542", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        views(screen.findViewById(R.id.waypointsContent), TextView.class).get(0).performClick();
        // The first item of a waypoint's menu starts navigation to it, with the waypoint's name,
        // position and the index path as extras.
        AppHost.chooseItem(AppHost.dialog(null), 0);
        Intent waypoint = shadowOf(screen).getNextStartedActivity();
        assertTrue(waypoint.getBooleanExtra("targetWaypoint", false));
        assertEquals(55.6805, waypoint.getDoubleExtra("targetLatitude", 0), 1e-9);
        assertEquals("Parkering", waypoint.getStringExtra("targetName"));
        assertNotNull(waypoint.getStringExtra("index"));
    }
}
