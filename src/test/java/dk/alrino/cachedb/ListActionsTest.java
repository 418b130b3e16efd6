/*
 * Exercises the cache list's actions end to end under Robolectric. Each test starts from a
 * prepared database and a running list, drives menus and dialogs through AppHost, and then checks
 * both the screen and the database file, the latter through read-only SQL. A local map server
 * starts before each test and stops after it; add cache also depends on it, so stopping it
 * mid-test gives the failure path. The helpers find rows by scrolling the RecyclerView, find
 * dialogs by their texts and walk view trees depth first, and waits go through AppHost.idle with a
 * condition.
 */
package dk.alrino.cachedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import dk.alrino.cachedb.stubs.AppHost;
import dk.alrino.cachedb.stubs.ExternalStorageProviderStandin;
import dk.alrino.cachedb.stubs.MapServerStandin;
import dk.alrino.cachedb.stubs.ShadowAllFilesAccess;
import dk.alrino.cachedb.stubs.ShadowDocumentsProviderQuery;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issue 6: the list's long-press actions, GPX import, add cache, settings (language, markings) and About. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowAllFilesAccess.class})
public class ListActionsTest {
    // Two caches and one waypoint. The second cache has no time, difficulty or terrain, and the
    // waypoint is later found under GC9AAAA though its own name is PK9AAAA.
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" version=\"1.0\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0/1\">\n"
            + "<wpt lat=\"55.70100\" lon=\"12.56100\"><time>2021-03-04T00:00:00Z</time><name>GC9AAAA</name><type>Geocache|Traditional Cache</type>"
            + "<groundspeak:cache id=\"9001\" available=\"True\" archived=\"False\"><groundspeak:name>Fælledparkens fyrtårn</groundspeak:name>"
            + "<groundspeak:type>Traditional Cache</groundspeak:type><groundspeak:container>Small</groundspeak:container>"
            + "<groundspeak:difficulty>2</groundspeak:difficulty><groundspeak:terrain>1.5</groundspeak:terrain></groundspeak:cache></wpt>\n"
            + "<wpt lat=\"55.67300\" lon=\"12.56500\"><name>GC9AAAB</name><type>Geocache|Wherigo Cache</type>"
            + "<groundspeak:cache id=\"9002\" available=\"True\" archived=\"False\"><groundspeak:name>Tivolis hemmelighed</groundspeak:name>"
            + "<groundspeak:type>Wherigo Cache</groundspeak:type><groundspeak:container>Other</groundspeak:container></groundspeak:cache></wpt>\n"
            + "<wpt lat=\"55.70200\" lon=\"12.56200\"><name>PK9AAAA</name><desc>Parkering</desc><type>Waypoint|Parking Area</type></wpt>\n"
            + "</gpx>\n";

    // Holds the server's files; JUnit deletes it after each test.
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MapServerStandin server;
    private File source;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void setUp() throws Exception {
        // Each test gets a new server on the temporary folder, and its news answer is set empty
        // before the list first starts.
        server = MapServerStandin.start(folder.getRoot());
        server.news("");
        // source is the database file the list opens; value reads it directly to check what the
        // actions wrote.
        source = AppHost.prepare();
        controller = AppHost.firstStart();
        activity = controller.get();
    }

    @After public void tearDown() { server.stop(); }

    @Test public void flagAndDeleteChangeTheDatabaseAndTheList() throws Exception {
        longPress("Aarhus Ø virtual");
        // Item 0 of the long-press menu flags the cache; the first wait polls the database until
        // UserFlag is 1, the second polls the row until its tint is the flagged colour.
        AppHost.chooseItem(AppHost.dialog(null), 0);
        AppHost.idle(() -> "1".equals(value("SELECT UserFlag FROM Caches WHERE Code='GC7GHIJ'")));
        AppHost.idle(() -> tint(row("Aarhus Ø virtual")) == MarkingPreferences.color(activity, MarkingPreferences.FLAGGED));

        longPress("Aarhus Ø virtual");
        // Item 4 asks to delete, and the dialog found by the delete text is confirmed with its
        // positive button.
        AppHost.chooseItem(AppHost.dialog(null), 4);
        AppHost.dialog(activity.getString(R.string.delete)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(() -> AppHost.listCount(activity) == 9);
        // The row is gone from the database, and the subtitle's count follows the list's nine
        // rows.
        assertNull(value("SELECT Name FROM Caches WHERE Code='GC7GHIJ'"));
        assertEquals(activity.getString(R.string.cache_count, 9), String.valueOf(activity.getSupportActionBar().getSubtitle()));
    }

    @Test public void gpxFileIsPreviewedAndImportedIntoTheList() throws Exception {
        shadowOf(activity).clickMenuItem(R.string.import_gpx);
        // The import item opens the document picker, and answerDocument replies with a URI for a
        // file written under external storage.
        answerDocument(file("Download/two.gpx", GPX));
        AlertDialog preview = AppHost.dialog(activity.getString(R.string.import_cache));
        // The preview's numbers follow the file's two caches and one waypoint, and the import only
        // happens on the positive button.
        assertEquals(activity.getString(R.string.gpx_preview, 2, 1, 0), message(preview));
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ten rows plus the two new caches give twelve; the waypoint adds no row.
        AppHost.idle(() -> AppHost.listCount(activity) == 12);
        assertEquals(activity.getString(R.string.gpx_result, 2, 2, 0, 1, 0), message(AppHost.dialog(activity.getString(R.string.ok))));
        assertNotNull(row("Tivolis hemmelighed"));
        // Wherigo is stored as FilterPreferences' "I", so a type filter keeps it.
        assertEquals("I", value("SELECT CacheType FROM Caches WHERE Code='GC9AAAB'"));
        assertEquals("Parkering", value("SELECT cName FROM Waypoints WHERE cParent='GC9AAAA'"));
    }

    @Test public void addCacheImportsTheServiceCacheAndSignOutForgetsTheSession() throws Exception {
        shadowOf(activity).clickMenuItem(R.string.add_cache);
        AlertDialog add = AppHost.dialog(activity.getString(R.string.import_cache));
        // Typed in lower case, yet it is stored as GC1ZZZZ, so the code is changed to upper case
        // before the lookup.
        field(add).setText("gc1zzzz");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's answer brings the cache, its name and a log into the database, and the list
        // grows to eleven rows.
        AppHost.idle(() -> AppHost.listCount(activity) == 11);
        assertEquals("Kastellets Vagt", value("SELECT Name FROM Caches WHERE Code='GC1ZZZZ'"));
        assertEquals("Fundet på en solrig morgen. TFTC!", value("SELECT lText FROM LogMemo WHERE lParent='GC1ZZZZ' AND lLogId=71001"));
        assertNotNull(row("Kastellets Vagt"));
        // A successful import leaves a session in the cachedb preferences; the neutral button of
        // the next import dialog removes it.
        assertNotNull(prefs().getString("geocaching_session", null));

        shadowOf(activity).clickMenuItem(R.string.add_cache);
        AppHost.dialog(activity.getString(R.string.import_cache)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertNull(prefs().getString("geocaching_session", null));
    }

    @Test public void danishLanguageChangesTheScreenText() {
        shadowOf(activity).clickMenuItem(R.string.settings);
        tap(shown(activity.getString(R.string.settings)), activity.getString(R.string.language));
        // Item 1 of the language choices gives Danish, as the checks below show.
        AppHost.chooseItem(AppHost.dialog(null), 1);
        // The phone recreates the screens in the new language.
        activity = controller.recreate().get();
        AppHost.idle(() -> "10 cacher".equals(String.valueOf(activity.getSupportActionBar().getSubtitle())));
        assertEquals("da", AppLanguage.current(activity));
        // Texts outside the screens (the download service's notifications) follow the choice too.
        assertEquals("10 cacher", Robolectric.buildService(MapDownloadService.class).create().get().getString(R.string.cache_count, 10));
    }

    @Test public void harmlessMistakesGiveTheirMessageAndChangeNothing() throws Exception {
        shadowOf(activity).clickMenuItem(R.string.add_cache);
        AlertDialog add = AppHost.dialog(activity.getString(R.string.import_cache));
        // An empty code is refused in place: the field shows the error and the dialog stays open.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.values_required), String.valueOf(field(add).getError()));
        // A code the server does not know gives the specific not-found message rather than the
        // general failure.
        field(add).setText("GC0NONE");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog unknown = AppHost.dialog(activity.getString(R.string.ok));
        assertEquals(activity.getString(R.string.cache_not_found), message(unknown));
        unknown.dismiss();
        // Any other failure, such as no answer at all, keeps the general message.
        server.stop();
        shadowOf(activity).clickMenuItem(R.string.add_cache);
        add = AppHost.dialog(activity.getString(R.string.import_cache));
        field(add).setText("GC1ZZZZ");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.import_failed), message(AppHost.dialog(activity.getString(R.string.ok))));

        shadowOf(activity).clickMenuItem(R.string.import_gpx);
        // The content is valid GPX, so only the .txt name causes the refusal.
        answerDocument(file("Download/notes.txt", GPX));
        assertEquals(activity.getString(R.string.gpx_wrong_extension), message(AppHost.dialog(activity.getString(R.string.ok))));

        shadowOf(activity).clickMenuItem(R.string.settings);
        tap(shown(activity.getString(R.string.settings)), activity.getString(R.string.markings));
        tap(shown(activity.getString(R.string.standard_markings)), activity.getString(R.string.found));
        AlertDialog color = (AlertDialog) shown(activity.getString(R.string.choose_color));
        // Not a valid hex colour: the dialog stays open with the field's error, and nothing is
        // stored under the FOUND key.
        field(color).setText("#12G45Z");
        color.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.invalid_color), String.valueOf(field(color).getError()));
        assertTrue(color.isShowing());
        assertTrue(activity.getSharedPreferences(MarkingPreferences.PREFS, Context.MODE_PRIVATE).getAll().keySet().stream().noneMatch(MarkingPreferences.FOUND::equals));
        // Nothing touched the data: ten rows on screen and ten in the database.
        assertEquals(10, AppHost.listCount(activity));
        assertEquals("10", value("SELECT COUNT(*) FROM Caches"));
    }

    @Test public void customRuleSavedInTheEditorColoursTheMatchingRows() throws Exception {
        shadowOf(activity).clickMenuItem(R.string.settings);
        tap(shown(activity.getString(R.string.settings)), activity.getString(R.string.markings));
        tap(shown(activity.getString(R.string.standard_markings)), activity.getString(R.string.add_custom_rule));
        Dialog editor = shown(activity.getString(R.string.custom_field));
        // Selection 2 of the field spinner becomes the Tag field, as the stored rule shows below;
        // the text is the value the rule matches.
        find(editor.getWindow().getDecorView(), Spinner.class).setSelection(2);
        field(editor).setText("rød");
        ((AlertDialog) editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rule's colour reaches the matching row, while a row the rule does not match keeps
        // the default colour.
        AppHost.idle(() -> tint(row("H.C. Andersens gåde")) == Color.rgb(100, 70, 125));
        assertEquals("Tag", MarkingPreferences.rules(activity).get(0).field());
        assertEquals(MarkingPreferences.color(activity, MarkingPreferences.DEFAULT), tint(row("Rundetårns trapper")));
    }

    @Test public void aboutShowsTheExportedLogsCount() {
        // The About text takes its count from this preference, so 7 is written beforehand.
        activity.getSharedPreferences("export_statistics", Context.MODE_PRIVATE).edit().putLong("total_exported_logs", 7).commit();
        shadowOf(activity).clickMenuItem(R.string.about);
        AlertDialog about = AppHost.dialog(activity.getString(R.string.ok));
        assertTrue(message(about).contains(activity.getString(R.string.about_exported_logs, 7)));
        // A phone without a browser says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(activity.getString(R.string.link_open_failed), message(AppHost.dialog(activity.getString(R.string.ok))));
    }

    // ---- helpers ----

    private SharedPreferences prefs() { return activity.getSharedPreferences("cachedb", Context.MODE_PRIVATE); }

    // Opens the database read-only on every call and returns the first column of the first row, or
    // null when no row matches; try-with-resources closes both.
    private String value(String sql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(source.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    // Writes the text as UTF-8 to a path under external storage, creating the parent folders
    // first.
    private static File file(String path, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        return file;
    }

    // Answers the pending ACTION_OPEN_DOCUMENT request as the picker would: it checks the action,
    // returns the document URI with RESULT_OK, then lets the import run.
    private void answerDocument(File file) {
        Uri uri = DocumentsContract.buildDocumentUri(ExternalStorageProviderStandin.AUTHORITY, ExternalStorageProviderStandin.documentId(file));
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppHost.idle();
    }

    /** The row showing this cache's name, scrolled into view. */
    private View row(String name) {
        // Only visible rows exist as children, so each position is scrolled to in turn and the
        // visible children are searched; this also finds rows below the first screen.
        RecyclerView list = activity.findViewById(R.id.cacheList);
        for (int at = 0; at < AppHost.listCount(activity); at++) {
            list.scrollToPosition(at);
            AppHost.idle();
            for (int i = 0; i < list.getChildCount(); i++)
                if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText())) return list.getChildAt(i);
        }
        return null;
    }

    private void longPress(String name) {
        // Waits until the row exists, then long-presses it and lets its menu appear.
        AppHost.idle(() -> row(name) != null);
        row(name).performLongClick();
        AppHost.idle();
    }

    // Returns 0 for a missing row, so the waits keep polling instead of failing on null.
    private static int tint(View row) { return row == null ? 0 : row.getBackgroundTintList().getDefaultColor(); }

    private static String message(AlertDialog dialog) { return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()); }

    private static EditText field(Dialog dialog) { return find(dialog.getWindow().getDecorView(), EditText.class); }

    /** The newest showing dialog that holds a view with this text. */
    private static Dialog shown(String text) {
        // A one-element array lets the lambda assign the result; the loop keeps the last match
        // among the shown dialogs, which the helper takes as the newest.
        Dialog[] found = new Dialog[1];
        AppHost.idle(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && text(d.getWindow().getDecorView(), text) != null) found[0] = d;
            return found[0] != null;
        });
        return found[0];
    }

    private static void tap(Dialog dialog, String text) {
        text(dialog.getWindow().getDecorView(), text).performClick();
        AppHost.idle();
    }

    private static TextView text(View view, String text) {
        // Matches by prefix, so a row whose text goes on after the title, such as a second line,
        // still matches.
        if (view instanceof TextView t && t.getText().toString().startsWith(text)) return t;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            TextView found = text(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // Depth-first search returning the first view of the type in child order, or null.
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
