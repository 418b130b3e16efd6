/*
 * Edits the stored cache filter (prefs "cache_filters_v2") that the cache list and the map apply.
 * The screen opens on FilterPreferences.load, keeps every edit in the fields below and writes them
 * back with FilterPreferences.save in onPause, so the save action, back, the up arrow and leaving
 * for another app all store the filter. The callers notice the change by re-reading the prefs when
 * they resume, which happens after this onPause. The "database" extra (absolute path of the GSAK
 * file) is read only to describe the custom marking rules by their fields.
 */
package dk.alrino.cachedb;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.slider.RangeSlider;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class FilterActivity extends AppCompatActivity {
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT, WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    private LinearLayout content;
    /**
     * The edited filter. The sets are private HashSet copies, changed in place by the check boxes;
     * the two text fields are read only when the state is saved.
     */
    private Set<String> types, found, status, sizes, corrected, attributes, markings;
    private float difficultyMin, difficultyMax, terrainMin, terrainMax;
    private boolean includeCorrected, includeFlagged, includeChallenges, includeBonus, attributesAll, ownerExclude;
    private EditText favorites, owner;
    private final List<CheckBox> typeChecks = new ArrayList<>();
    private List<GsakDatabase.CustomRuleField> fields = List.of();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getColor(R.color.app_background));
        SystemBarInsets.apply(root);
        MaterialToolbar toolbar = new MaterialToolbar(this); toolbar.setTitle(R.string.filter); toolbar.setBackgroundColor(getColor(R.color.primary)); root.addView(toolbar, new LinearLayout.LayoutParams(MATCH, dp(56)));
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(12), 0, dp(12), dp(24)); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1)); setContentView(root);
        setSupportActionBar(toolbar); if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); } ToolbarStyle.apply(this, toolbar);
        // The custom fields only make the rule descriptions read "yes"/"no" for boolean fields, as
        // in the map legend, so the database is opened only when an enabled rule exists and a
        // failure leaves the plain descriptions.
        String database = getIntent().getStringExtra("database");
        if (database != null && MarkingPreferences.rules(this).stream().anyMatch(MarkingPreferences.Rule::enabled)) {
            try (GsakDatabase db = new GsakDatabase(new File(database))) { fields = db.customRuleFields(); } catch (Exception ignored) { }
        }
        show(FilterPreferences.load(this));
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) { menu.add(R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); menu.add(R.string.reset_filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); return true; }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Items carry no ids and are matched by title text. Save just closes the screen, because
        // onPause stores the filter; reset only redraws the screen with the defaults, which are
        // stored the same way when the screen is left.
        if (item.getTitle().equals(getString(R.string.save))) { finish(); }
        else if (item.getTitle().equals(getString(R.string.reset_filter))) { show(new FilterPreferences.State(new HashSet<>(Arrays.asList(FilterPreferences.TYPE_VALUES)), Set.of(), Set.of(), Set.of(), 1, 5, 1, 5, Set.of(), 0, false, false)); }
        else { return super.onOptionsItemSelected(item); } return true;
    }

    @Override protected void onPause() { FilterPreferences.save(this, state()); super.onPause(); }

    /**
     * A number that does not parse (blank, or too long for an int) counts as no minimum.
     */
    private FilterPreferences.State state() {
        int favoriteMin = 0; try { favoriteMin = Math.max(0, Integer.parseInt(favorites.getText().toString().trim())); } catch (NumberFormatException ignored) { }
        return new FilterPreferences.State(types, found, status, sizes, difficultyMin, difficultyMax, terrainMin, terrainMax, corrected, favoriteMin,
                includeCorrected, includeFlagged, attributes, attributesAll, markings, owner.getText().toString().trim(), ownerExclude, includeChallenges, includeBonus);
    }

    /**
     * Rebuilds the whole screen from a state; used on open and by reset.
     */
    private void show(FilterPreferences.State s) {
        content.removeAllViews(); typeChecks.clear();
        types = new HashSet<>(s.types()); found = new HashSet<>(s.found()); status = new HashSet<>(s.status()); sizes = new HashSet<>(s.sizes()); corrected = new HashSet<>(s.corrected()); attributes = new HashSet<>(s.attributes()); markings = new HashSet<>(s.markings());
        difficultyMin = s.difficultyMin(); difficultyMax = s.difficultyMax(); terrainMin = s.terrainMin(); terrainMax = s.terrainMax();
        includeCorrected = s.includeCorrected(); includeFlagged = s.includeFlagged(); includeChallenges = s.includeChallenges(); includeBonus = s.includeBonus(); attributesAll = s.attributesAll(); ownerExclude = s.ownerExclude();

        // The toggle selects every type unless all are selected already, in which case it clears
        // them; clearing also drops any stored code that has no row here.
        LinearLayout typeHeader = new LinearLayout(this); typeHeader.setGravity(Gravity.CENTER_VERTICAL); typeHeader.addView(heading(R.string.filter_type), new LinearLayout.LayoutParams(0, WRAP, 1));
        ImageButton toggle = new ImageButton(this); toggle.setImageResource(R.drawable.ic_toggle_all); toggle.setContentDescription(getString(R.string.toggle_all_cache_types)); toggle.setBackgroundColor(Color.TRANSPARENT);
        toggle.setOnClickListener(view -> { boolean on = !types.containsAll(Arrays.asList(FilterPreferences.TYPE_VALUES)); for (CheckBox check : typeChecks) { check.setChecked(on); } if (!on) { types.clear(); } });
        typeHeader.addView(toggle, new LinearLayout.LayoutParams(dp(48), dp(48))); content.addView(typeHeader);
        for (String code : FilterPreferences.TYPE_VALUES) {
            // DH and GP share the icon of their first code.
            CheckBox check = check(getString(typeName(code)), types.contains(code), on -> toggle(types, code, on)); typeChecks.add(check);
            Drawable icon = getDrawable(CacheIcons.resourceFor(code.substring(0, 1))); if (icon != null) { icon.setBounds(0, 0, dp(28), dp(28)); check.setCompoundDrawablesRelative(icon, null, null, null); check.setCompoundDrawablePadding(dp(8)); }
            content.addView(check);
        }

        content.addView(heading(R.string.filter_found_status));
        option(found, "FOUND", R.string.filter_found); option(found, "NOT_FOUND", R.string.filter_not_found); option(found, "OWNED", R.string.filter_owned);
        content.addView(heading(R.string.filter_status));
        option(status, "ACTIVE", R.string.filter_active); option(status, "DISABLED", R.string.filter_disabled); option(status, "ARCHIVED", R.string.filter_archived);
        content.addView(heading(R.string.size));
        for (String size : FilterPreferences.SIZE_VALUES) { content.addView(check(CacheSizes.name(this, size), sizes.contains(size), on -> toggle(sizes, size, on))); }

        range(R.string.difficulty, difficultyMin, difficultyMax, values -> { difficultyMin = values.get(0); difficultyMax = values.get(1); });
        range(R.string.terrain, terrainMin, terrainMax, values -> { terrainMin = values.get(0); terrainMax = values.get(1); });

        // Only one of the two filters; both or none add no condition.
        content.addView(heading(R.string.filter_corrected));
        option(corrected, "YES", R.string.yes); option(corrected, "NO", R.string.no);

        content.addView(heading(R.string.favorite_filter));
        favorites = new ClearableEditText(this); favorites.setHint(R.string.minimum_favorites); favorites.setInputType(InputType.TYPE_CLASS_NUMBER); favorites.setText(s.favoriteMin() > 0 ? Integer.toString(s.favoriteMin()) : "");
        content.addView(ClearableEditText.wrap(favorites));

        // These pass caches even when they fail the criteria above.
        LinearLayout includes = new LinearLayout(this); includes.setOrientation(LinearLayout.VERTICAL); includes.setPadding(0, dp(12), 0, 0); content.addView(includes);
        includes.addView(check(getString(R.string.include_all_corrected), includeCorrected, on -> includeCorrected = on));
        includes.addView(check(getString(R.string.include_all_flagged), includeFlagged, on -> includeFlagged = on));
        includes.addView(check(getString(R.string.include_all_challenges), includeChallenges, on -> includeChallenges = on));
        includes.addView(check(getString(R.string.include_all_bonus), includeBonus, on -> includeBonus = on));

        content.addView(heading(R.string.filter_attributes));
        choice(R.string.filter_attributes_all, R.string.filter_attributes_any, !attributesAll, any -> attributesAll = !any);
        attributeRows();

        // Custom rules are offered only while enabled, because a disabled rule never matches.
        content.addView(heading(R.string.filter_markings));
        option(markings, "FOUND", R.string.filter_marking_found); option(markings, "UNAVAILABLE", R.string.filter_marking_unavailable); option(markings, "OWNED", R.string.filter_marking_owned); option(markings, "FLAGGED", R.string.filter_marking_userflag);
        for (MarkingPreferences.Rule rule : MarkingPreferences.rules(this)) {
            if (!rule.enabled()) { continue; } String key = MarkingPreferences.filterKey(rule);
            content.addView(check(MarkingPreferences.ruleDescription(this, rule, fields), markings.contains(key), on -> toggle(markings, key, on)));
        }

        content.addView(heading(R.string.filter_owner));
        owner = new ClearableEditText(this); owner.setHint(R.string.filter_owner_hint); owner.setSingleLine(true); owner.setText(s.ownerQuery());
        content.addView(ClearableEditText.wrap(owner));
        choice(R.string.filter_contains, R.string.filter_not_contains, ownerExclude, exclude -> ownerExclude = exclude);
    }

    /**
     * A table of "Attribute | With | Without". An entry is stored as "id:+" or "id:-", and ticking
     * one column clears the other; ids without a "no" form get no Without box.
     */
    private void attributeRows() {
        LinearLayout header = new LinearLayout(this); header.setPadding(dp(40), dp(8), 0, 0);
        header.addView(label(getString(R.string.filter_attribute), true), new LinearLayout.LayoutParams(0, WRAP, 1)); header.addView(label(getString(R.string.filter_attribute_yes), true), column()); header.addView(label(getString(R.string.filter_attribute_no), true), column());
        content.addView(header);
        for (AttributeDefinitions.Definition definition : AttributeDefinitions.sorted(this)) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(this); AttributeIcons.show(icon, definition.id()); LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(32), dp(32)); iconParams.setMarginEnd(dp(8)); row.addView(icon, iconParams);
            row.addView(label(definition.name(), false), new LinearLayout.LayoutParams(0, WRAP, 1));
            String with = definition.id() + ":+", without = definition.id() + ":-";
            CheckBox yes = new CheckBox(this), no = new CheckBox(this);
            yes.setChecked(attributes.contains(with)); no.setChecked(attributes.contains(without));
            yes.setContentDescription(getString(R.string.display_pair, definition.name(), getString(R.string.filter_attribute_yes))); no.setContentDescription(getString(R.string.display_pair, definition.name(), getString(R.string.filter_attribute_no)));
            yes.setOnCheckedChangeListener((view, on) -> { toggle(attributes, with, on); if (on) { no.setChecked(false); } });
            no.setOnCheckedChangeListener((view, on) -> { toggle(attributes, without, on); if (on) { yes.setChecked(false); } });
            if (!definition.hasNo()) { no.setVisibility(View.INVISIBLE); }
            row.addView(yes, column()); row.addView(no, column()); content.addView(row);
        }
    }

    /**
     * Steps of 0.5 from 1 to 5, the values GSAK uses; the heading shows the chosen range.
     */
    private void range(int title, float min, float max, Consumer<List<Float>> changed) {
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.addView(heading(title), new LinearLayout.LayoutParams(0, WRAP, 1));
        TextView value = label(rangeText(min, max), false); header.addView(value); content.addView(header);
        RangeSlider slider = new RangeSlider(this); slider.setValueFrom(1); slider.setValueTo(5); slider.setStepSize(0.5f); slider.setValues(min, max);
        slider.addOnChangeListener((view, moved, fromUser) -> { List<Float> values = view.getValues(); changed.accept(values); value.setText(rangeText(values.get(0), values.get(1))); });
        content.addView(slider);
    }

    private String rangeText(float min, float max) { NumberFormat format = NumberFormat.getNumberInstance(); format.setMaximumFractionDigits(1); return getString(R.string.filter_range_value, format.format(min), format.format(max)); }

    private void option(Set<String> set, String key, int text) { content.addView(check(getString(text), set.contains(key), on -> toggle(set, key, on))); }

    private static void toggle(Set<String> set, String key, boolean on) { if (on) { set.add(key); } else { set.remove(key); } }

    /**
     * Two radio buttons; changed gets true while the second one is chosen.
     */
    private void choice(int first, int second, boolean secondChosen, Consumer<Boolean> changed) {
        RadioGroup group = new RadioGroup(this); RadioButton a = radio(first), b = radio(second); group.addView(a); group.addView(b);
        (secondChosen ? b : a).setChecked(true); b.setOnCheckedChangeListener((view, on) -> changed.accept(on)); content.addView(group);
    }

    private RadioButton radio(int text) { RadioButton button = new RadioButton(this); button.setText(text); button.setTextSize(16); button.setTextColor(getColor(R.color.app_on_surface)); return button; }

    private CheckBox check(String text, boolean checked, Consumer<Boolean> changed) {
        CheckBox check = new CheckBox(this); check.setText(text); check.setTextSize(16); check.setTextColor(getColor(R.color.app_on_surface)); check.setChecked(checked);
        check.setOnCheckedChangeListener((view, on) -> changed.accept(on)); return check;
    }

    private TextView heading(int text) { TextView view = label(getString(text), true); view.setPadding(0, dp(16), 0, dp(4)); return view; }

    private TextView label(String text, boolean bold) { TextView view = new TextView(this); view.setText(text); view.setTextSize(bold ? 16 : 15); view.setTextColor(getColor(R.color.app_on_surface)); if (bold) { view.setTypeface(null, Typeface.BOLD); } return view; }

    /** The fixed-width With and Without columns. */
    private LinearLayout.LayoutParams column() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(64), WRAP); params.gravity = Gravity.CENTER; return params; }

    private static int typeName(String code) {
        return switch (code) {
            case "T" -> R.string.type_traditional; case "U" -> R.string.type_mystery; case "M" -> R.string.type_multi; case "R" -> R.string.type_earth;
            case "E" -> R.string.type_event; case "C" -> R.string.type_cito; case "Z" -> R.string.type_mega; case "J" -> R.string.type_giga;
            case "B" -> R.string.type_letterbox; case "V" -> R.string.type_virtual; case "W" -> R.string.type_webcam; case "I" -> R.string.type_wherigo;
            case "A" -> R.string.type_ape; case "DH" -> R.string.type_hq; case "F" -> R.string.type_cce; case "X" -> R.string.type_blockparty;
            case "L" -> R.string.type_locationless; default -> R.string.type_maze;
        };
    }

    private int dp(int dips) { return Math.round(dips * getResources().getDisplayMetrics().density); }

    @Override public boolean onSupportNavigateUp() { finish(); return true; }
}
