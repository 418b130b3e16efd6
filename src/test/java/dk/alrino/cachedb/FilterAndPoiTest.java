/*
 * Drives the filter screen and the POI settings screen under Robolectric and checks what their
 * choices change further on. Filter choices are saved through FilterPreferences and then read back
 * by listing caches from the prepared database. POI choices are saved through PoiPreferences and
 * then seen through the render theme's menu callback. AppHost prepares the sample database and
 * starts the list. The private find helpers walk the view tree depth first to find widgets by
 * type, text or content description, and menu taps toolbar items by their title.
 */
package dk.alrino.cachedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.slider.RangeSlider;

import dk.alrino.cachedb.stubs.AppHost;
import dk.alrino.cachedb.stubs.ExternalStorageProviderStandin;
import dk.alrino.cachedb.stubs.MapFileWriter;
import dk.alrino.cachedb.stubs.ShadowAllFilesAccess;
import dk.alrino.cachedb.stubs.ShadowDocumentsProviderQuery;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The filter screen and the POI category screen, and what their choices change. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowAllFilesAccess.class}, qualifiers = "w411dp-h891dp-xxhdpi")
public class FilterAndPoiTest {
    // Read when the runner creates the test instance; every test uses it for preferences and
    // intents.
    private final Application app = RuntimeEnvironment.getApplication();

    /** From the list's filter item: the screen shows the stored filter; only traditional caches then remain listed. */
    @Test public void filterFromListShowsCurrentValuesAndNarrowsTheList() throws Exception {
        AppHost.prepare();
        // Stores every type, with difficulty and terrain both spanning 1 to 5, so the type filter
        // starts wide open; the 3 is the value the screen's first text field must show below.
        FilterPreferences.save(app, new FilterPreferences.State(new HashSet<>(Arrays.asList(FilterPreferences.TYPE_VALUES)), Set.of(), Set.of(), Set.of(), 1, 5, 1, 5, Set.of(), 3, false, false));
        ActivityController<MainActivity> list = AppHost.firstStart();
        // Nine rows show with this stored state; the rest of the test narrows it to two.
        assertEquals(9, AppHost.listCount(list.get()));
        shadowOf(list.get()).clickMenuItem(R.string.filter);
        // The filter item starts FilterActivity by intent, and that same intent is replayed so the
        // screen gets whatever extras the list put in it.
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        // Pausing and stopping the list moves it to the background as the system would, so the
        // later restart makes it read the saved filter again.
        list.pause().stop();
        ActivityController<FilterActivity> screen = Robolectric.buildActivity(FilterActivity.class, started).setup();
        FilterActivity filter = screen.get();
        // Each section heading must exist somewhere in the tree; the heading text is the assertion
        // message, so a failure names the missing section.
        for (int heading : new int[] {R.string.filter_type, R.string.filter_found_status, R.string.filter_status, R.string.size, R.string.difficulty,
                R.string.terrain, R.string.filter_corrected, R.string.favorite_filter, R.string.include_all_bonus, R.string.filter_attributes,
                R.string.filter_markings, R.string.filter_owner})
            assertNotNull(filter.getString(heading), find(filter, filter.getString(heading), View.class));
        assertEquals("3", find(filter, null, EditText.class).getText().toString());
        assertTrue(find(filter, filter.getString(R.string.type_traditional), CheckBox.class).isChecked());
        // All types are on, so the toggle clears them; then traditional alone.
        String toggle = filter.getString(R.string.toggle_all_cache_types);
        // The toggle has no text of its own, so it is found by its content description across the
        // whole window rather than through the text-matching find.
        find(filter.getWindow().getDecorView(), v -> toggle.contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        find(filter, filter.getString(R.string.type_traditional), CheckBox.class).performClick();
        // Saving finishes the screen; the list only picks up the new filter after it resumes.
        menu(filter, R.string.save);
        assertTrue(filter.isFinishing());
        screen.pause().stop().destroy();
        list.restart().start().resume();
        // idle repeats until the list shows two rows, so the check waits for the reload rather
        // than reading a stale count.
        AppHost.idle(() -> AppHost.listCount(list.get()) == 2);
        // Every field other than the types keeps the value from the first save, so the screen
        // writes the untouched values back as they were.
        assertEquals(new FilterPreferences.State(Set.of("T"), Set.of(), Set.of(), Set.of(), 1, 5, 1, 5, Set.of(), 3, false, false), FilterPreferences.load(app));
    }

    /**
     * A difficulty range with any of two attributes keeps one sample cache; reset brings every cache back. Flagged
     * caches, when included, pass the found filter too.
     */
    @Test public void rangeAndAttributesFilterTheDatabaseAndResetClears() throws Exception {
        // prepare returns the sample database file, which the screen receives as its database
        // extra.
        File database = AppHost.prepare();
        Intent intent = new Intent(app, FilterActivity.class).putExtra("database", database.getAbsolutePath());
        ActivityController<FilterActivity> screen = Robolectric.buildActivity(FilterActivity.class, intent).setup();
        FilterActivity filter = screen.get();
        // The first RangeSlider in view order sits under the difficulty heading, matching the
        // headings' order, and is narrowed to 1 to 2.
        find(filter, null, RangeSlider.class).setValues(1f, 2f);
        attribute(filter, 8).performClick();
        attribute(filter, 9).performClick();
        // Only a pause happens here, with no save tap, and the database listing already follows
        // the new filter.
        screen.pause();
        assertEquals(List.of("GC5EFGH"), codes(database));

        // A fresh screen on the same intent starts from the saved filter, so reset must clear what
        // the first screen stored.
        screen = Robolectric.buildActivity(FilterActivity.class, intent).setup();
        menu(screen.get(), R.string.reset_filter);
        screen.pause();
        assertTrue(FilterPreferences.isDefault(FilterPreferences.load(app)));
        assertEquals(10, codes(database).size());

        // Saved directly, bypassing the screen: every type, found status only, and the last flag
        // true where the earlier states had false. The codes come back in the listing's NAME
        // order, which is why GC5EFGH precedes GC1ABCD.
        FilterPreferences.save(app, new FilterPreferences.State(new HashSet<>(Arrays.asList(FilterPreferences.TYPE_VALUES)), Set.of("FOUND"), Set.of(), Set.of(), 1, 5, 1, 5, Set.of(), 0, false, true));
        assertEquals(List.of("GC5EFGH", "GC1ABCD"), codes(database));
    }

    /**
     * The chosen map's POI tags give parking, food and tourism, also after an interrupted analysis; all on, then
     * parking off, stays so, and the render theme drops the parking layer's categories and keeps food's.
     */
    @Test public void poiChoiceIsKeptAndReachesTheRenderTheme() throws Exception {
        // Registers the documents provider over external storage, so the tree and document URIs
        // built below resolve to real files.
        ExternalStorageProviderStandin.register();
        File folder = new File(Environment.getExternalStorageDirectory(), "Maps"), map = new File(folder, "denmark.map");
        folder.mkdirs();
        // Writes a small map file with the given bounds, dated now.
        MapFileWriter.write(map, 54.5, 8.0, 57.8, 12.7, System.currentTimeMillis());
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProviderStandin.AUTHORITY, ExternalStorageProviderStandin.documentId(folder));
        // Stores the folder tree and the single chosen map document, so the selection passed to
        // the analysis below holds this one map; commit writes them at once.
        app.getSharedPreferences("cachedb", 0).edit().putString("map_root_uri", tree.toString())
                .putStringSet("map_uris", Set.of(DocumentsContract.buildDocumentUriUsingTree(tree, ExternalStorageProviderStandin.documentId(map)).toString())).commit();

        // The map screen's analysis, interrupted as onDestroy stops its worker, fails its map read; that stores nothing.
        Thread.currentThread().interrupt();
        // With the interrupt flag set, the analysis's map read fails; Thread.interrupted then
        // clears the flag so the waits later in this test are not interrupted too.
        PoiPreferences.ensureAnalyzed(app, MapSelection.selected(app));
        Thread.interrupted();
        ActivityController<PoiSettingsActivity> screen = Robolectric.buildActivity(PoiSettingsActivity.class).setup();
        PoiSettingsActivity poi = screen.get();
        // The rows only appear once the screen has read the map's tags, so idle waits for the
        // parking row before anything else is checked.
        AppHost.idle(() -> find(poi, poi.getString(R.string.poi_parking), CheckBox.class) != null);
        assertNotNull(find(poi, poi.getString(R.string.poi_tourism), CheckBox.class));
        // Only categories whose tags occur in the map get a row, and this map has no fuel.
        assertNull(find(poi, poi.getString(R.string.poi_fuel), CheckBox.class));
        // Parking starts checked before any tap, so the All tap below turns on the remaining rows.
        assertTrue(find(poi, poi.getString(R.string.poi_parking), CheckBox.class).isChecked());
        // "All" sets every row; a row switched off clears "All" again.
        CheckBox all = find(poi, poi.getString(R.string.all_poi), CheckBox.class);
        all.performClick();
        assertTrue(find(poi, poi.getString(R.string.poi_food), CheckBox.class).isChecked());
        find(poi, poi.getString(R.string.poi_parking), CheckBox.class).performClick();
        assertFalse(all.isChecked());
        screen.pause().stop().destroy();
        // The stored choices are checked only after the screen is destroyed; consumeChanged then
        // reports that the stored choice changed.
        assertFalse(PoiPreferences.isEnabled(app, PoiPreferences.PARKING));
        assertTrue(PoiPreferences.isEnabled(app, PoiPreferences.FOOD) && PoiPreferences.isEnabled(app, PoiPreferences.TOURISM));
        assertTrue(PoiPreferences.consumeChanged(app));

        // The render theme below draws through AndroidGraphicFactory.INSTANCE, which this call
        // sets up.
        AndroidGraphicFactory.createInstance(app);
        GsakRenderTheme theme = GsakRenderTheme.create(app);
        // The theme's own callback is wrapped: the wrapper records the categories of the parking
        // and food layers and returns whatever the original callback selects, so the test sees
        // both the layers and the choice.
        XmlRenderThemeMenuCallback callback = theme.getMenuCallback();
        Set<String> shown = new HashSet<>(), parking = new HashSet<>(), food = new HashSet<>();
        theme.setMenuCallback(menu -> {
            parking.addAll(menu.getLayer("parking").getCategories());
            food.addAll(menu.getLayer("food").getCategories());
            shown.addAll(callback.getCategories(menu));
            return shown;
        });
        RenderThemeFuture future = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, theme, new DisplayModel());
        // Running the future on this thread parses the theme and calls the callback; get rethrows
        // any failure from the parse.
        future.run();
        future.get();
        // A non-empty parking set keeps the noneMatch check below from passing on nothing.
        assertFalse(parking.isEmpty());
        assertTrue(parking.stream().noneMatch(shown::contains));
        assertTrue(shown.containsAll(food));
    }

    // Opens the database, lists at most 100 caches under the stored filter and returns their
    // codes; try-with-resources closes the database on every call.
    private List<String> codes(File database) {
        try (GsakDatabase db = new GsakDatabase(database)) {
            return db.listCaches(null, "", FilterPreferences.load(app), false, "NAME", null, null, 100, 0, List.of()).caches().stream().map(CacheItem::code).toList();
        }
    }

    /** The "With" box of an attribute. */
    private static CheckBox attribute(Activity activity, int id) {
        // Looks the attribute up by id among the sorted definitions; orElseThrow fails the test at
        // once if the id is unknown.
        String name = AttributeDefinitions.sorted(activity).stream().filter(d -> d.id() == id).findFirst().orElseThrow().name();
        // The box has no text of its own; its content description is the attribute name paired
        // with the With label, as display_pair formats them.
        String description = activity.getString(R.string.display_pair, name, activity.getString(R.string.filter_attribute_yes));
        return (CheckBox) find(activity.getWindow().getDecorView(), v -> v instanceof CheckBox && description.contentEquals(String.valueOf(v.getContentDescription())));
    }

    /** Taps a toolbar menu item by its title. */
    private static void menu(Activity activity, int title) {
        // The toolbar's menu is a MenuBuilder, whose performItemAction runs an item as a tap
        // would; every item whose title matches is run.
        Menu menu = ((Toolbar) find(activity.getWindow().getDecorView(), v -> v instanceof Toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        // Lets the work the item started finish before the caller checks the results.
        AppHost.idle();
    }

    /** The first view of the type whose text (for text views) equals the given text; null text takes any. */
    private static <T extends View> T find(Activity activity, String text, Class<T> type) {
        // For text views such as CheckBox and EditText the text must match exactly; with null text
        // the first view of the type wins, and a view that isn't a TextView can only match with
        // null text. type.cast passes null through when nothing matches.
        return type.cast(find(activity.getWindow().getDecorView(), v -> type.isInstance(v) && (text == null || v instanceof TextView t && text.contentEquals(t.getText()))));
    }

    // Depth-first search that tests a parent before its children, so the first match in child
    // order wins; null when nothing matches.
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { View found = find(g.getChildAt(i), match); if (found != null) return found; }
        return null;
    }
}
