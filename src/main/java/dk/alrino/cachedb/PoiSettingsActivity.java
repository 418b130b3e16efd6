/*
 * Lets the user switch the map's POI categories on and off. Only categories that the selected map
 * files contain are offered: PoiPreferences.ensureAnalyzed first brings the stored "available" set
 * up to date for the maps in MapSelection (the same call MapActivity makes when it opens them),
 * on a worker because it reads the map files. The choice is written with
 * PoiPreferences.saveEnabled in onPause; that raises the changed flag when a category flipped, and
 * MapActivity consumes the flag on resume and reopens the maps, so GsakRenderTheme's menu callback
 * reads the new settings.
 */
package dk.alrino.cachedb;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PoiSettingsActivity extends AppCompatActivity {
    private static final List<String> CATEGORIES = List.of(PoiPreferences.FUEL, PoiPreferences.CHARGING, PoiPreferences.PARKING, PoiPreferences.FOOD, PoiPreferences.SHOP,
            PoiPreferences.TOURISM, PoiPreferences.ACCOMMODATION, PoiPreferences.EMERGENCY, PoiPreferences.TRANSPORT, PoiPreferences.MONEY,
            PoiPreferences.ENTERTAINMENT, PoiPreferences.MISC, PoiPreferences.MOUNTAIN);
    private LinearLayout content;
    /**
     * Holds every category, offered or not: saveEnabled writes all of them and turns off any that
     * are missing from the set, so categories absent from the current maps keep their setting.
     */
    private final Set<String> enabled = new HashSet<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean loaded, syncing;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getColor(R.color.app_background));
        SystemBarInsets.apply(root);
        MaterialToolbar toolbar = new MaterialToolbar(this); toolbar.setTitle(R.string.choose_poi); toolbar.setBackgroundColor(getColor(R.color.primary)); root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(12), dp(12), dp(12), dp(12)); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(root);
        setSupportActionBar(toolbar); if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); } ToolbarStyle.apply(this, toolbar);
        content.addView(text(getString(R.string.poi_help)));
        for (String category : CATEGORIES) { if (PoiPreferences.isEnabled(this, category)) { enabled.add(category); } }
        worker.execute(() -> { PoiPreferences.ensureAnalyzed(this, MapSelection.selected(this)); List<String> available = PoiPreferences.available(this); runOnUiThread(() -> { if (!isDestroyed()) { show(available); } }); });
    }

    /**
     * "All" is ticked while every offered category is on. Ticking it sets every row, and each row
     * sets "All" back without running its listener again (syncing).
     */
    private void show(List<String> available) {
        loaded = true;
        if (available.isEmpty()) { content.addView(text(getString(R.string.no_poi_categories))); return; }
        CheckBox all = check(getString(R.string.all_poi), enabled.containsAll(available)); all.setTypeface(null, Typeface.BOLD); content.addView(all);
        List<CheckBox> rows = new ArrayList<>();
        for (String category : available) {
            CheckBox row = check(getString(label(category)), enabled.contains(category)); rows.add(row); content.addView(row);
            row.setOnCheckedChangeListener((view, on) -> { if (on) { enabled.add(category); } else { enabled.remove(category); } syncing = true; all.setChecked(enabled.containsAll(available)); syncing = false; });
        }
        all.setOnCheckedChangeListener((view, on) -> { if (!syncing) { for (CheckBox row : rows) { row.setChecked(on); } all.setChecked(on); } });
    }

    /**
     * Nothing is written before the list has been shown, so leaving early changes no setting.
     */
    @Override protected void onPause() { if (loaded) { PoiPreferences.saveEnabled(this, enabled); } super.onPause(); }

    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    private static int label(String category) {
        return switch (category) {
            case PoiPreferences.FUEL -> R.string.poi_fuel; case PoiPreferences.CHARGING -> R.string.poi_charging; case PoiPreferences.PARKING -> R.string.poi_parking;
            case PoiPreferences.FOOD -> R.string.poi_food; case PoiPreferences.SHOP -> R.string.poi_shop; case PoiPreferences.TOURISM -> R.string.poi_tourism;
            case PoiPreferences.ACCOMMODATION -> R.string.poi_accommodation; case PoiPreferences.EMERGENCY -> R.string.poi_emergency; case PoiPreferences.TRANSPORT -> R.string.poi_transport;
            case PoiPreferences.MONEY -> R.string.poi_money; case PoiPreferences.ENTERTAINMENT -> R.string.poi_entertainment; case PoiPreferences.MISC -> R.string.poi_misc;
            default -> R.string.poi_mountain;
        };
    }

    private CheckBox check(String label, boolean checked) { CheckBox check = new CheckBox(this); check.setText(label); check.setTextSize(16); check.setTextColor(getColor(R.color.app_on_surface)); check.setChecked(checked); return check; }

    private TextView text(String value) { TextView view = new TextView(this); view.setText(value); view.setTextSize(16); view.setTextColor(getColor(R.color.app_on_surface)); view.setPadding(0, 0, 0, dp(8)); return view; }

    private int dp(int dips) { return Math.round(dips * getResources().getDisplayMetrics().density); }

    @Override public boolean onSupportNavigateUp() { finish(); return true; }
}
