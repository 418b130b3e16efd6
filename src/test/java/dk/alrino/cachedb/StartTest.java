package dk.alrino.cachedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.alrino.cachedb.stubs.AppHost;
import dk.alrino.cachedb.stubs.ExternalStorageProviderStandin;
import dk.alrino.cachedb.stubs.MapServerStandin;
import dk.alrino.cachedb.stubs.SampleDatabase;
import dk.alrino.cachedb.stubs.ShadowAllFilesAccess;
import dk.alrino.cachedb.stubs.ShadowDocumentsProviderQuery;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The start: folder, database, list, reopening, return to the foreground, and the notices shown over it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowAllFilesAccess.class})
public class StartTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MapServerStandin server;
    // The database file the app is expected to read; helpers and tests open it directly, so the SD
    // card test reassigns it to the card's file before any edit.
    private File source;

    @Before public void setUp() throws Exception {
        // The server has to be running before prepare and any activity start, since the app may
        // contact it during its start.
        server = MapServerStandin.start(folder.getRoot());
        server.news("");
        // Registers the provider and grants location before any test builds an activity;
        // firstStart relies on both.
        source = AppHost.prepare();
    }

    // Stops the server so it does not outlive the test that started it.
    @After public void tearDown() { server.stop(); }

    // String.valueOf compares plain strings even when the action bar holds a styled CharSequence,
    // and turns a missing subtitle into the text "null" rather than throwing.
    private static String subtitle(MainActivity activity) { return String.valueOf(activity.getSupportActionBar().getSubtitle()); }

    // Reads the position-th attached child, i.e. the position-th visible row, so it matches the
    // adapter position only while the list is scrolled to its top.
    private static String row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.cacheList);
        return String.valueOf(((TextView) list.getChildAt(position).findViewById(R.id.name)).getText());
    }

    // Builds the first three names in the given SQL order, each followed by '|', e.g. "A|B|C|",
    // the same shape the tests assemble from row(); order is pasted into the query, so it must be
    // a valid ORDER BY expression.
    private String names(String order) {
        StringBuilder names = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(source.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor c = db.rawQuery("SELECT Name FROM Caches ORDER BY " + order + " LIMIT 3", null)) {
            while (c.moveToNext()) names.append(c.getString(0)).append('|');
        }
        // With fewer than three caches the string just holds fewer names.
        return names.toString();
    }

    @Test public void listShowsSearchesAndSortsTheChosenDatabase() throws Exception {
        // No position yet: the app keeps the last fix in memory, which an earlier test in this JVM left behind.
        java.lang.reflect.Field latest = SharedPosition.class.getDeclaredField("latest");
        // Clears the static field by reflection before the activity starts, so this test begins
        // without any position.
        latest.setAccessible(true);
        latest.set(null, null);
        // The sample database holds ten caches, hence the counts asserted below.
        MainActivity activity = AppHost.firstStart().get();
        assertEquals(10, AppHost.listCount(activity));
        assertEquals(activity.getString(R.string.cache_count, 10), subtitle(activity));
        assertEquals("Sample", String.valueOf(activity.getSupportActionBar().getTitle()));

        ((EditText) activity.findViewById(R.id.search)).setText("aarhus");
        // Advances the paused main looper's clock by 300 ms so work posted with a delay up to that
        // length runs before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Polls because the filtered list arrives asynchronously; two sample names match the
        // search text.
        AppHost.idle(() -> AppHost.listCount(activity) == 2);
        assertEquals(activity.getString(R.string.cache_count, 2), subtitle(activity));
        ((EditText) activity.findViewById(R.id.search)).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        shadowOf(activity).clickMenuItem(R.string.sort);
        // Row 2 of the sort dialog; the expected top three come from the same file ordered by
        // Difficulty descending, ties by name ignoring case.
        AppHost.chooseItem(AppHost.dialog(null), 2);
        String expected = names("Difficulty DESC, Name COLLATE NOCASE");
        // Polls until the three visible rows read exactly like the database order.
        AppHost.idle(() -> (row(activity, 0) + "|" + row(activity, 1) + "|" + row(activity, 2) + "|").equals(expected));

        // A distance order made without a position is redone with the first fix and shows its top.
        shadowOf(activity).clickMenuItem(R.string.sort);
        // Row 5 is the distance order; with no position yet the list is expected to follow the
        // stored Distance column.
        AppHost.chooseItem(AppHost.dialog(null), 5);
        String stored = names("Distance");
        AppHost.idle(() -> (row(activity, 0) + "|" + row(activity, 1) + "|" + row(activity, 2) + "|").equals(stored));
        RecyclerView list = activity.findViewById(R.id.cacheList);
        // Scrolls away from the top first, so the assertion below proves the reorder after the fix
        // also brings the list back to row 0.
        list.scrollToPosition(9);
        AppHost.idle(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // A point near Rundetårn; with this first fix the re-sorted list is expected to start with
        // that cache.
        AppHost.locate(55.6805, 12.5745);
        AppHost.idle(() -> "Rundetårns trapper".equals(row(activity, 0)));
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test public void nextStartReopensAndReturnPicksUpAChangedFile() {
        ActivityController<MainActivity> first = AppHost.firstStart();
        // Destroys the first activity fully so the next build is a fresh start that must reopen
        // the stored choice.
        first.pause().stop().destroy();
        // Any folder or database question asked by the second start would raise this count.
        int dialogs = ShadowDialog.getShownDialogs().size();

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle(() -> AppHost.listCount(second.get()) == 10);
        assertEquals("no folder or database question", dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("Sample", String.valueOf(second.get().getSupportActionBar().getTitle()));

        // Off to the navigation app from a cache's long-press menu; the database changes meanwhile.
        ((RecyclerView) second.get().findViewById(R.id.cacheList)).getChildAt(0).performLongClick();
        // Row 2 of the long-press menu starts a geo: intent for the navigation app.
        AppHost.chooseItem(AppHost.dialog(null), 2);
        assertEquals("geo", shadowOf(second.get()).getNextStartedActivity().getData().getScheme());
        // Stops the activity before editing the file, as when the user is away in another app.
        second.pause().stop();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(source.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("DELETE FROM Caches WHERE Code='GC8HIJK'");
        }
        // Moves the modification time 5 s ahead so it surely differs from the time seen before,
        // even when the delete lands within the same clock tick.
        source.setLastModified(System.currentTimeMillis() + 5000);
        second.restart().resume();
        // One of the ten caches was deleted, so nine rows show after the return.
        AppHost.idle(() -> AppHost.listCount(second.get()) == 9);
    }

    /** StorageAccess hands out no file of the SD card, so the list shows from a verified copy, and a return from a new one. */
    @Test public void databaseOnTheSdCardShowsFromAVerifiedCopyAndReturnMovesToANewCopy() throws Exception {
        File card = new File(ExternalStorageProviderStandin.volume(ExternalStorageProviderStandin.SD_CARD), AppHost.FOLDER);
        // Reassigns source so the delete below changes the card's file, not the copy.
        source = SampleDatabase.create(card, "Sample");
        ActivityController<MainActivity> app = AppHost.firstStart(card);
        MainActivity activity = app.get();
        File copy = activity.preparedDatabase();
        // The opened database lies under the app's own files/databases folder, so it is a copy and
        // not the card's file.
        assertTrue(copy.getPath(), copy.getPath().startsWith(new File(activity.getFilesDir(), "databases").getPath()));
        assertEquals(10, AppHost.listCount(activity));

        app.pause().stop();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(source.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("DELETE FROM Caches WHERE Code='GC8HIJK'");
        }
        app.restart().resume();
        AppHost.idle(() -> AppHost.listCount(activity) == 9);
        // Returning after the change opens a new copy, not the one opened at the start.
        assertNotEquals(copy, activity.preparedDatabase());
        assertEquals(activity.getString(R.string.cache_count, 9), subtitle(activity));
    }

    @Test public void newsIsShownOnceAndCoffeeReminderCanBeHidden() {
        // Replaces the empty news from setUp before the start, so the app receives this text.
        server.news("1.9.6\nGentag: Nej\nNew maps are out.\n");
        Context app = RuntimeEnvironment.getApplication();
        // Stores 1 as the next reminder time, which is in the past for any real clock, so the
        // reminder comes up at this start.
        app.getSharedPreferences(CoffeeReminder.PREFS, Context.MODE_PRIVATE).edit().putLong(CoffeeReminder.NEXT, 1).commit();
        ActivityController<MainActivity> controller = AppHost.firstStart();
        MainActivity activity = controller.get();

        // The news dialog is found by its OK button and the coffee reminder by its yes button; the
        // reminder is answered only after the news.
        AlertDialog news = AppHost.dialog(activity.getString(R.string.ok));
        assertTrue(((TextView) news.findViewById(android.R.id.message)).getText().toString().contains("New maps are out."));
        news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog coffee = AppHost.dialog(activity.getString(R.string.notice_yes));
        // The negative button hides the reminder; due being false even at Long.MAX_VALUE shows it
        // will never come back.
        coffee.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(CoffeeReminder.due(app.getSharedPreferences(CoffeeReminder.PREFS, Context.MODE_PRIVATE), Long.MAX_VALUE));

        // Back to the foreground: the acknowledged news and the hidden reminder stay away.
        controller.pause().stop();
        // Dialogs shown so far; the return below must add none.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.restart().resume();
        AppHost.idle(() -> AppHost.listCount(activity) == 10);
        // A real one-second sleep lets background work started by the resume finish, and the idle
        // after it runs whatever that work posted.
        try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
        AppHost.idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test public void usageIsRecordedPerIsoWeek() {
        ActivityController<MainActivity> controller = AppHost.firstStart();
        // Three minutes of looper time in the foreground; stopping the activity is expected to
        // record them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        controller.pause().stop();
        // The key comes from the same week function the app uses, so the lookup hits the current
        // ISO week's entry.
        long used = RuntimeEnvironment.getApplication().getSharedPreferences(WeeklyUsageReporter.PREFS, Context.MODE_PRIVATE)
                .getLong(WeeklyUsageReporter.week(java.time.LocalDate.now()), 0);
        assertTrue(String.valueOf(used), used >= Duration.ofMinutes(3).toMillis());
    }
}
