/*
 * Shows one cache from a database file named in the intent on five tab-switched pages: overview
 * facts, an HTML description in a WebView, logs, waypoints and images. load() reads everything
 * once and only appends child views. Edits therefore run GsakWriter calls on the single-thread
 * writer with the source and mirror files, then recreate the activity, or finish it when
 * finishAfterLog is set. The recreated activity reopens on the tab passed through the openTab
 * extra. Location fixes gathered between onResume and onPause feed currentLocation, which the
 * add-waypoint and projection dialogs need. Static helpers handle geodesic projection, trimming of
 * description HTML, URL detection in logs and log-type colours.
 */
package dk.alrino.cachedb;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import dk.alrino.cachedb.databinding.ActivityCacheDetailBinding;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public final class CacheDetailActivity extends AppCompatActivity {

    private ActivityCacheDetailBinding binding;
    /**
     * Null until load() finds the cache, so menu and dialog handlers check it before use.
     */
    private CacheItem selectedCache;
    /**
     * Country and region come from CacheCountry.place in load() and are only passed on to
     * MapActivity intents.
     */
    private String selectedCountry = "";
    private String selectedRegion = "";
    /**
     * Kept in the same order as the tabs, so showPage can use a tab position directly as an index
     * here.
     */
    private final List<View> pages = new ArrayList<>();
    /**
     * The stored user note as load() read it. It prefills the note dialog and stays "" until
     * loaded.
     */
    private String userNote = "";
    /**
     * A single thread, so database reads for the markings dialog and every write run one at a time
     * in submission order. A read queued after a write sees that write.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Set when a local log is opened in LocalLogsActivity, so that onResume rebuilds this screen
     * on the logs tab once the editor returns.
     */
    private boolean refreshAfterLogEditor;
    private LocationManager locationManager;
    /**
     * The newest fix that passed Navigation.fresh, or null before one has arrived.
     */
    private Location currentLocation;
    /**
     * Held as one instance so that onPause can remove exactly the listener that onResume
     * registered.
     */
    private final LocationListener locationListener = this::updateCurrentLocation;

    /**
     * Ignores fixes that Navigation.fresh rejects, and otherwise keeps whichever fix is newer by
     * elapsed-realtime timestamp. A stale provider cannot overwrite a recent one. For example, a
     * stored fix at 5,000,000,000 ns survives an incoming one at 4,000,000,000 ns. A fix with an
     * equal timestamp replaces it.
     */
    private void updateCurrentLocation(Location location) {
        if (!Navigation.fresh(location)) {
            return;
        }
        if (currentLocation == null || location.getElapsedRealtimeNanos() >= currentLocation.getElapsedRealtimeNanos()) {
            currentLocation = location;
        }
    }

    /**
     * Builds pages and tabs in matching order, then loads the cache, then decides which tab and
     * scroll positions to restore. load() must run before the tab selection so that the pages have
     * content when shown.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCacheDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        SystemBarInsets.apply(binding.root);
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ToolbarStyle.apply(this, binding.toolbar);

        pages.add(binding.overviewPage);
        pages.add(binding.descriptionPage);
        pages.add(binding.logsPage);
        pages.add(binding.waypointsPage);
        pages.add(binding.imagesPage);
        binding.tabs.addTab(binding.tabs.newTab().setText(R.string.overview));
        binding.tabs.addTab(binding.tabs.newTab().setText(R.string.description));
        binding.tabs.addTab(binding.tabs.newTab().setText(R.string.logs));
        binding.tabs.addTab(binding.tabs.newTab().setText(R.string.waypoints));
        binding.tabs.addTab(binding.tabs.newTab().setText(R.string.images));
        // Posted so the tab strip's child views exist. Each tab's width share is set proportional
        // to its label's width at 14 sp plus 16 dp of padding. With a density of 3, labels
        // measuring 100 px and 200 px get weights 148 and 248, so longer labels get wider tabs.
        binding.tabs.post(() -> {
            ViewGroup strip = (ViewGroup) binding.tabs.getChildAt(0);
            Paint paint = new Paint();
            paint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
            for (int i = 0; i < binding.tabs.getTabCount(); i++) {
                TabLayout.Tab tab = binding.tabs.getTabAt(i);
                View view = strip.getChildAt(i);
                // Skips tabs whose view or text is missing, rather than failing on the
                // layout-params cast.
                if (tab == null || view == null || tab.getText() == null) {
                    continue;
                }
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.width = 0;
                params.weight = paint.measureText(tab.getText().toString()) + dp(16);
                view.setLayoutParams(params);
            }
        });
        // Only a change of selection swaps pages. Reselecting the current tab leaves the page as
        // it is.
        binding.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        binding.navigateCacheCarWaypoint.setOnClickListener(view -> openNavigation());
        binding.projectWaypoint.setOnClickListener(view -> showProjectionFromCurrentLocation());

        load();
        // A quickLog extra opens the log dialog straight away. Its value is used as the log kind:
        // FOUND, DNF, or anything else for a note.
        String openQuickLog = getIntent().getStringExtra("quickLog");
        if (openQuickLog != null) {
            // Posted so the dialog is created after the activity's first layout pass.
            binding.root.post(() -> showLogDialog(openQuickLog));
        }
        // The openTab extra that a write puts before recreate() takes precedence over the saved
        // tab, and is used once, so a later recreation restores the tab the user chose. Tab 0 is
        // skipped because it is already selected once the first tab is added.
        int openTab = getIntent().hasExtra("openTab") || savedInstanceState == null ? getIntent().getIntExtra("openTab", 0) : savedInstanceState.getInt("selectedTab", 0);
        // Removed after reading, as described above, so that only the first onCreate after a write
        // uses it.
        getIntent().removeExtra("openTab");
        if (openTab > 0 && openTab < binding.tabs.getTabCount()) {
            binding.tabs.selectTab(binding.tabs.getTabAt(openTab));
        }
        // Scroll offsets are applied after layout because content height is unknown earlier. The
        // description offset belongs to the WebView itself, while the others belong to the
        // scrolling page containers.
        if (savedInstanceState != null) {
            binding.root.post(() -> {
                binding.overviewPage.scrollTo(0, savedInstanceState.getInt("overviewScroll"));
                binding.logsPage.scrollTo(0, savedInstanceState.getInt("logsScroll"));
                binding.waypointsPage.scrollTo(0, savedInstanceState.getInt("waypointsScroll"));
                binding.imagesPage.scrollTo(0, savedInstanceState.getInt("imagesScroll"));
                binding.description.scrollTo(0, savedInstanceState.getInt("descriptionScroll"));
            });
        }
    }

    /**
     * Items get no ids. onOptionsItemSelected tells them apart by title, so every title here must
     * stay distinct. The flag and clear-corrected items depend on the loaded cache. They change
     * because a write recreates the activity, which builds the menu again.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.offline_map).setIcon(R.drawable.ic_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        boolean flagged = selectedCache != null && selectedCache.userFlag();
        menu.add(flagged ? R.string.remove_flag : R.string.add_flag).setIcon(flagged ? R.drawable.ic_flag_active : R.drawable.ic_flag).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(R.string.show_online).setIcon(R.drawable.ic_open_online).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(R.string.mark_found).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(R.string.mark_not_found).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(R.string.write_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(R.string.set_corrected_coordinates).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        if (selectedCache != null && selectedCache.corrected()) {
            menu.add(R.string.clear_corrected_coordinates).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        menu.add(R.string.markings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(R.string.edit_user_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(R.string.copy_coordinates).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(R.string.open_navigation_app).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    /**
     * Matches items by comparing their title text with the same string resources used in
     * onCreateOptionsMenu. A title that matches nothing falls through to the superclass, for
     * example the home button.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals(getString(R.string.offline_map))) {
            showSelectedCacheOnMap();
        } else if (item.getTitle().equals(getString(R.string.mark_found))) {
            showLogDialog("FOUND");
        } else if (item.getTitle().equals(getString(R.string.mark_not_found))) {
            showLogDialog("DNF");
        } else if (item.getTitle().equals(getString(R.string.write_note))) {
            showLogDialog("NOTE");
        } else if (item.getTitle().equals(getString(R.string.set_corrected_coordinates))) {
            showCorrectedDialog();
        } else if (item.getTitle().equals(getString(R.string.clear_corrected_coordinates))) {
            clearCorrected();
        } else if (item.getTitle().equals(getString(R.string.add_flag)) || item.getTitle().equals(getString(R.string.remove_flag))) {
            // Writes the opposite of the current flag and then reopens on the overview tab. Either
            // flag title leads here.
            writeChange(() -> GsakWriter.setUserFlag(sourceDatabase(), mirrorDatabase(), selectedCache.code(), !selectedCache.userFlag()), 0);
        } else if (item.getTitle().equals(getString(R.string.markings))) {
            showCustomMarkings();
        } else if (item.getTitle().equals(getString(R.string.edit_user_note))) {
            showUserNoteDialog();
        } else if (item.getTitle().equals(getString(R.string.copy_coordinates))) {
            copyCoordinates();
        } else if (item.getTitle().equals(getString(R.string.open_navigation_app))) {
            openNavigation();
        } else if (item.getTitle().equals(getString(R.string.show_online))) {
            showOnline();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reads the cache's custom boolean and text fields from the mirror on the writer thread, sorts
     * each list by name with the device's primary-locale collator, and builds a dialog of
     * checkboxes and text inputs. Only fields whose values changed are written back. The sorted
     * lists, checkboxes and inputs share indices, which the save handler relies on.
     */
    private void showCustomMarkings() {
        if (selectedCache == null) {
            return;
        }
        String code = selectedCache.code();
        File mirror = mirrorDatabase();
        File source = sourceDatabase();
        AlertDialog waiting = new AppDialogBuilder(this)
            .setMessage(R.string.loading_markings)
            .create();
        waiting.show();
        writer.execute(() -> {
            try (GsakDatabase database = new GsakDatabase(mirror)) {
                ArrayList<GsakDatabase.CustomBooleanField> fields = new ArrayList<>(database.customBooleanFields(code));
                ArrayList<GsakDatabase.CustomTextField> textFields = new ArrayList<>(database.customTextFields(code));
                Collator collator = Collator.getInstance(getResources().getConfiguration().getLocales().get(0));
                fields.sort((left, right) -> collator.compare(left.field().name(), right.field().name()));
                textFields.sort((left, right) -> collator.compare(left.name(), right.name()));
                runOnUiThread(() -> {
                    // Stops if the activity has gone or the loading dialog was dismissed in the
                    // meantime, so no markings dialog appears after the user left the wait.
                    if (isDestroyed() || isFinishing() || !waiting.isShowing()) {
                        return;
                    }
                    waiting.dismiss();
                    // With no editable fields at all, an information dialog is shown instead of an
                    // empty form.
                    if (fields.isEmpty() && textFields.isEmpty()) {
                        new AppDialogBuilder(this)
                            .setTitle(R.string.markings)
                            .setMessage(R.string.no_editable_custom_fields)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                        return;
                    }
                    LinearLayout fieldsLayout = dialogFields();
                    ArrayList<CheckBox> checkBoxes = new ArrayList<>();
                    ArrayList<EditText> textInputs = new ArrayList<>();
                    for (GsakDatabase.CustomBooleanField entry : fields) {
                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setText(entry.field().name());
                        checkBox.setTextSize(16);
                        checkBox.setTextColor(getColor(R.color.app_on_surface));
                        checkBox.setChecked(entry.checked());
                        checkBoxes.add(checkBox);
                        fieldsLayout.addView(checkBox);
                    }
                    for (GsakDatabase.CustomTextField entry : textFields) {
                        LinearLayout group = new LinearLayout(this);
                        group.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        groupParams.topMargin = dp(16);
                        fieldsLayout.addView(group, groupParams);
                        TextView label = new TextView(this);
                        label.setText(entry.name());
                        label.setTextSize(16);
                        label.setTypeface(null, Typeface.BOLD);
                        label.setTextColor(getColor(R.color.app_on_surface));
                        label.setPadding(0, 0, 0, dp(2));
                        group.addView(label);
                        // Each input gets a generated id so the label can point at it with
                        // setLabelFor for accessibility.
                        EditText input = new ClearableEditText(this);
                        input.setId(View.generateViewId());
                        label.setLabelFor(input.getId());
                        input.setSingleLine(false);
                        input.setMinLines(1);
                        input.setText(entry.value());
                        textInputs.add(input);
                        group.addView(ClearableEditText.wrap(input));
                    }
                    ScrollView scroll = new ScrollView(this);
                    scroll.addView(fieldsLayout);
                    AlertDialog dialog = new AppDialogBuilder(this)
                        .setTitle(R.string.markings)
                        .setView(scroll)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.save, null)
                        .create();
                    // The positive button's click is replaced once the dialog is shown, so a save
                    // that is still in progress or failing does not close the dialog
                    // automatically.
                    dialog.setOnShowListener(shown ->
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(saveView -> {
                            Map<String, Boolean> changes = new HashMap<>();
                            for (int i = 0; i < fields.size(); i++) {
                                boolean checked = checkBoxes.get(i).isChecked();
                                if (checked != fields.get(i).checked()) {
                                    changes.put(fields.get(i).field().name(), checked);
                                }
                            }
                            Map<String, String> textChanges = new HashMap<>();
                            // A stored null text value counts as "". For example, a null field
                            // left empty is not a change, while typing "x" into it records "x".
                            for (int index = 0; index < textFields.size(); index++) {
                                String value = textInputs.get(index).getText().toString();
                                String original = textFields.get(index).value();
                                if (!value.equals(original == null ? "" : original)) {
                                    textChanges.put(textFields.get(index).name(), value);
                                }
                            }
                            // Nothing changed: the dialog closes without a write.
                            if (changes.isEmpty() && textChanges.isEmpty()) {
                                dialog.dismiss();
                                return;
                            }
                            // Locks every control and makes the dialog non-cancelable while the
                            // write runs, so values cannot change between the read of the form and
                            // the write.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                            checkBoxes.forEach(checkBox -> checkBox.setEnabled(false));
                            textInputs.forEach(input -> input.setEnabled(false));
                            dialog.setCancelable(false);
                            writer.execute(() -> {
                                try {
                                    GsakWriter.setCustomFields(source, mirror, code, changes, textChanges);
                                    runOnUiThread(() -> {
                                        if (isDestroyed() || isFinishing()) {
                                            return;
                                        }
                                        dialog.dismiss();
                                        // Recreated like every other write: load() on this screen
                                        // would add every list a second time.
                                        recreate();
                                    });
                                } catch (Exception error) {
                                    runOnUiThread(() -> {
                                        if (isDestroyed() || isFinishing()) {
                                            return;
                                        }
                                        // On failure the form is unlocked with its edits intact,
                                        // so the user can retry or cancel.
                                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                                        checkBoxes.forEach(checkBox -> checkBox.setEnabled(true));
                                        textInputs.forEach(input -> input.setEnabled(true));
                                        dialog.setCancelable(true);
                                        new AppDialogBuilder(this)
                                            .setMessage(R.string.write_failed)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                    });
                                }
                            });
                        }));
                    dialog.show();
                });
            } catch (Exception error) {
                // A failed read closes the loading dialog, if it is still shown, and reports a
                // database error.
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing() || !waiting.isShowing()) {
                        return;
                    }
                    waiting.dismiss();
                    new AppDialogBuilder(this)
                        .setMessage(R.string.database_error)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                });
            }
        });
    }

    /**
     * Prefills the stored note. Save writes whatever text is present, even when unchanged or
     * empty, and then reopens on the overview tab.
     */
    private void showUserNoteDialog() {
        LinearLayout fields = dialogFields();
        EditText note = field(R.string.user_note, true);
        note.setText(userNote);
        note.setMinLines(1);
        fields.addView(ClearableEditText.wrap(note));
        AlertDialog dialog = new AppDialogBuilder(this).setTitle(R.string.edit_user_note).setView(fields)
            .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null).create();
        // Same pattern as the other dialogs: the positive button's listener is set on show, so
        // closing is controlled here.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String text = note.getText().toString();
            dialog.dismiss();
            writeChange(() -> GsakWriter.setUserNote(sourceDatabase(), mirrorDatabase(), selectedCache.code(), text), 0);
        }));
        dialog.show();
    }

    /**
     * Copies the cache's active coordinates, which load() shows as the corrected ones when a
     * correction exists.
     */
    private void copyCoordinates() {
        if (selectedCache == null) {
            return;
        }
        copyCoordinates(selectedCache.latitude(), selectedCache.longitude());
    }

    /**
     * Formats with CoordinateFormatter, the same format the dialogs prefill and CoordinateParser
     * reads back. With no clipboard service nothing is copied.
     */
    private void copyCoordinates(double latitude, double longitude) {
        String coordinates = CoordinateFormatter.format(latitude, longitude);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.coordinates_active), coordinates));
        }
    }

    private void openNavigation() {
        if (selectedCache == null) {
            return;
        }
        openNavigation(selectedCache.latitude(), selectedCache.longitude(), selectedCache.name());
    }

    /**
     * Builds a geo: URI whose q parameter carries "lat,lon(label)", so navigation apps can show
     * the name. For 55.5, 12.25 and "Bridge", the query encodes to 55.5%2C12.25(Bridge).
     * Parentheses stay unencoded under Uri.encode.
     */
    private void openNavigation(double latitude, double longitude, String label) {
        String query = latitude + "," + longitude + "(" + label + ")";
        Uri navigation = Uri.parse("geo:" + latitude + "," + longitude + "?q="
            + Uri.encode(query));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, navigation));
        } catch (Exception error) {
            // No registered navigation application can handle the coordinates.
        }
    }

    /**
     * Opens the cache's online page, built from its code, through the browser selector first. If
     * no browser activity accepts that, it falls back to a plain VIEW intent through openExternal.
     */
    private void showOnline() {
        if (selectedCache == null) {
            return;
        }
        Intent browserIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
            Intent.CATEGORY_APP_BROWSER);
        browserIntent.setData(Uri.parse("https://coord.info/" + selectedCache.code()));
        try {
            startActivity(browserIntent);
        } catch (Exception error) {
            openExternal(Uri.parse("https://coord.info/" + selectedCache.code()));
        }
    }

    /**
     * Prefills the active coordinates. An unparsable entry leaves the dialog open with an error on
     * the field. A valid one writes the correction, passes the search index file along, and
     * reopens on the overview tab.
     */
    private void showCorrectedDialog() {
        if (selectedCache == null) {
            return;
        }
        LinearLayout fields = dialogFields();
        EditText coordinate = field(R.string.waypoint_coordinate, false);
        coordinate.setText(CoordinateFormatter.format(selectedCache.latitude(), selectedCache.longitude()));
        fields.addView(ClearableEditText.wrap(coordinate));
        AlertDialog dialog = new AppDialogBuilder(this).setTitle(R.string.set_corrected_coordinates).setView(fields)
            .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                double[] parsed = CoordinateParser.parse(coordinate.getText().toString());
                dialog.dismiss();
                writeChange(() -> GsakWriter.setCorrectedCoordinates(sourceDatabase(), mirrorDatabase(),
                    searchIndex(), selectedCache.code(), parsed[0], parsed[1]), 0);
            } catch (IllegalArgumentException error) {
                coordinate.setError(getString(R.string.invalid_coordinate));
            }
        }));
        dialog.show();
    }

    /**
     * Asks for confirmation first. Only the positive button writes the clearing and recreates the
     * activity.
     */
    private void clearCorrected() {
        new AppDialogBuilder(this).setMessage(R.string.clear_corrected_confirm).setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.clear, (dialog, which) -> writeChange(() -> GsakWriter.clearCorrectedCoordinates(
                sourceDatabase(), mirrorDatabase(), searchIndex(), selectedCache.code()), 0)).show();
    }

    /**
     * The file named by the index extra, which only the corrected-coordinate writes receive.
     */
    private File searchIndex() {
        return new File(getIntent().getStringExtra("index"));
    }

    /**
     * Shows the page at the given tab position and hides the rest with GONE, so hidden pages take
     * no layout space.
     */
    private void showPage(int position) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == position ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills every page from the mirror database named by the database extra. Any exception,
     * including a cache code that is not found, finishes the activity rather than showing a
     * half-filled screen. Logs, waypoints, images and attributes are appended to their containers,
     * so this must run only once per activity instance.
     */
    private void load() {
        try (GsakDatabase database = new GsakDatabase(new File(getIntent().getStringExtra("database")))) {
            String code = getIntent().getStringExtra("code");
            CacheItem cache = database.find(code);
            if (cache == null) {
                throw new IllegalStateException();
            }
            selectedCache = cache;
            // Reads the country and region from the mirror file, even when the cache came from the
            // same file through the database extra.
            CacheCountry.Place place = CacheCountry.place(mirrorDatabase(), code);
            selectedCountry = place.country();
            selectedRegion = place.region();

            binding.cacheTitle.setText(cache.name());
            showSelectedCacheInToolbar();
            CacheIcons.showOverview(binding.typeIcon, cache.type(), cache.found());
            binding.correctedBadge.setVisibility(cache.corrected() ? View.VISIBLE : View.GONE);
            binding.cacheFacts.setText(labeledLines(
                getString(R.string.difficulty_terrain_label),
                getString(R.string.cache_difficulty_terrain_value, cache.difficulty(), cache.terrain()),
                getString(R.string.size),
                CacheSizes.name(this, cache.container())));
            if (cache.corrected()) {
                SpannableStringBuilder coordinates = labeledLines(
                    getString(R.string.coordinates_corrected),
                    CoordinateFormatter.format(cache.latitude(), cache.longitude()),
                    getString(R.string.coordinates_original),
                    CoordinateFormatter.format(cache.originalLatitude(), cache.originalLongitude()));
                // labeledLines separates pairs with a blank line, so the first "\n\n" ends the
                // corrected block. Only that part is bolded, not the original coordinates.
                int correctedEnd = coordinates.toString().indexOf("\n\n");
                if (correctedEnd < 0) {
                    correctedEnd = coordinates.length();
                }
                coordinates.setSpan(new StyleSpan(Typeface.BOLD), 0, correctedEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                binding.coordinates.setText(coordinates);
            } else {
                binding.coordinates.setText(labeledLines(
                    getString(R.string.coordinates_active),
                    CoordinateFormatter.format(cache.latitude(), cache.longitude())));
            }
            // The placed-by text falls back to the owner when it is blank.
            binding.owner.setText(labeledLines(getString(R.string.placed_by),
                cache.placedBy().isBlank() ? cache.owner() : cache.placedBy()));
            binding.placedDate.setText(labeledLines(getString(R.string.hidden_on), cache.placedDate()));
            // Joins county and state into one area value. For "Fyn" and "" it is "Fyn". With both
            // set, the area_county_region format combines them. With both blank, the line is
            // hidden.
            String county = cache.county().trim();
            String state = cache.state().trim();
            String region;
            if (county.isBlank()) {
                region = state;
            } else if (state.isBlank()) {
                region = county;
            } else {
                region = getString(R.string.area_county_region, county, state);
            }
            binding.region.setText(labeledLines(getString(R.string.area), region));
            binding.region.setVisibility(region.isBlank() ? View.GONE : View.VISIBLE);
            binding.status.setText(labeledLines(getString(R.string.status_heading),
                statusText(this, cache)));
            renderAttributes(database.attributes(code));
            binding.hint.setText(labeledLines(getString(R.string.hint), cache.hint()));
            List<String> userFields = database.customFields(this, code);
            binding.userFields.setText(userFields.isEmpty() ? "" : labeledLines(
                getString(R.string.user_fields),
                String.join("\n", userFields)));
            binding.userFields.setVisibility(userFields.isEmpty() ? View.GONE : View.VISIBLE);
            userNote = database.userNote(code);
            binding.userNote.setText(userNote.isBlank() ? ""
                : labeledLines(getString(R.string.user_note), userNote));
            binding.userNote.setVisibility(userNote.isBlank() ? View.GONE : View.VISIBLE);

            // JavaScript is off. File and content access are on so relative image paths in the
            // HTML can resolve against the directory base URL set below.
            binding.description.getSettings().setJavaScriptEnabled(false);
            binding.description.getSettings().setBuiltInZoomControls(false);
            binding.description.getSettings().setLoadWithOverviewMode(true);
            binding.description.getSettings().setUseWideViewPort(true);
            binding.description.getSettings().setAllowFileAccess(true);
            binding.description.getSettings().setAllowContentAccess(true);
            binding.description.setBackgroundColor(Color.rgb(224, 224, 224));
            // Every link navigation in the description is handed to openExternal and reported as
            // handled, so the WebView always stays on the cache description. Both overloads are
            // overridden so that old and new WebView callback paths behave the same.
            binding.description.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    openExternal(request.getUrl());
                    return true;
                }

                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    openExternal(Uri.parse(url));
                    return true;
                }
            });
            // One-element arrays act as mutable holders that the touch lambda can update across
            // events.
            float[] downPoint = new float[2];
            boolean[] dragging = new boolean[1];
            int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
            // Tells a tap from a drag. Moving beyond the touch slop, a cancel, or a second finger
            // marks the gesture as a drag. Only an up event after no drag asks the WebView what
            // lies under the finger. Returning false keeps normal WebView scrolling and zooming.
            binding.description.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downPoint[0] = event.getX();
                    downPoint[1] = event.getY();
                    dragging[0] = false;
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    if (Math.abs(event.getX() - downPoint[0]) > touchSlop
                        || Math.abs(event.getY() - downPoint[1]) > touchSlop) {
                        dragging[0] = true;
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    dragging[0] = true;
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragging[0]) {
                    // Posted so the WebView has processed the up event before requestFocusNodeHref
                    // reads its focus node. The reply Message carries the link in "url" and the
                    // image address in "src".
                    view.post(() -> {
                        Handler handler = new Handler(Looper.getMainLooper(), message -> {
                            Bundle data = message.getData();
                            String standaloneImage = standaloneImageUrl(data.getString("url"),
                                data.getString("src"), binding.description.getUrl());
                            if (standaloneImage != null && !isFinishing() && !isDestroyed()) {
                                Intent imageIntent = new Intent(this, ImageViewerActivity.class);
                                imageIntent.putExtra("image", standaloneImage);
                                startActivity(imageIntent);
                            }
                            return true;
                        });
                        Message response = Message.obtain(handler);
                        binding.description.requestFocusNodeHref(response);
                    });
                }
                return false;
            });
            // Wraps the description in a full page with a viewport and CSS that keep images and
            // tables within the screen width. The background matches the WebView colour set above,
            // so no band shows while it loads.
            String document = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>html,body{background:#E0E0E0}body{font-family:sans-serif;line-height:1.45;"
                + "margin:0;padding:12px;color:#222}img{max-width:100%;height:auto;min-height:20px}"
                + "table{max-width:100%;display:block;overflow-x:auto}pre{white-space:pre-wrap;"
                + "overflow-wrap:anywhere}a{color:#315D42}</style></head><body>"
                + descriptionHtml(database.shortDescription(code), cache.description()) + "</body></html>";
            // Relative resources resolve against the directory of the source database when one is
            // given, otherwise the mirror's directory. The trailing slash makes relative names
            // resolve inside that directory rather than beside it.
            File root = sourceDatabase() == null ? mirrorDatabase() : sourceDatabase();
            File imageDirectory = root.getParentFile();
            String baseUrl = imageDirectory == null ? null : Uri.fromFile(imageDirectory).toString() + "/";
            binding.description.loadDataWithBaseURL(baseUrl, document, "text/html", "UTF-8", null);

            renderLogs(database.logs(code));
            renderWaypoints(database.waypoints(code));
            binding.addWaypoint.setOnClickListener(view -> showWaypointDialog());
            renderImages(database.images(code));
        } catch (Exception error) {
            finish();
        }
    }

    /**
     * Returns the image address to open in the viewer only for an image that is not inside a link;
     * linked images are left to the link handling. A relative src is resolved against the page
     * URL, so "img/a.jpg" on a page in ".../c/" becomes ".../c/img/a.jpg". A missing or malformed
     * page URL returns src unchanged.
     */
    static String standaloneImageUrl(String linkUrl, String imageSrc, String pageUrl) {
        if (linkUrl != null && !linkUrl.isBlank()) {
            return null;
        }
        if (imageSrc == null || imageSrc.isBlank()) {
            return null;
        }
        if (pageUrl == null || pageUrl.isBlank()) {
            return imageSrc;
        }
        try {
            return new URL(new URL(pageUrl), imageSrc).toExternalForm();
        } catch (MalformedURLException invalidUrl) {
            return imageSrc;
        }
    }

    /**
     * Applies the name and subtitle to the activity title, the action bar and the toolbar view.
     * onResume calls it again so the title also shows after a return.
     */
    private void showSelectedCacheInToolbar() {
        if (selectedCache == null) {
            return;
        }
        String title = selectedCache.name();
        String subtitle = toolbarSubtitle(this, selectedCache);
        setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(subtitle);
        }
        binding.toolbar.setTitle(title);
        binding.toolbar.setSubtitle(subtitle);
    }

    /**
     * Builds the same subtitle text MapActivity uses for this cache.
     */
    static String toolbarSubtitle(Context context, CacheItem cache) {
        return MapActivity.cacheSubtitle(context, cache.difficulty(),
            cache.terrain(), cache.container(), cache.code(), cache.favoritePoints());
    }

    /**
     * Starts with exactly one availability state, where archived takes precedence over disabled,
     * then appends each set marker in a fixed order. An archived, found cache gives "archived",
     * the separator, then "found", each in its localized form.
     */
    static String statusText(Context context, CacheItem cache) {
        List<String> statuses = new ArrayList<>();
        if (cache.archived()) {
            statuses.add(context.getString(R.string.archived));
        } else if (cache.disabled()) {
            statuses.add(context.getString(R.string.disabled));
        } else {
            statuses.add(context.getString(R.string.status_active));
        }
        if (cache.found()) {
            statuses.add(context.getString(R.string.found));
        }
        if (cache.corrected()) {
            statuses.add(context.getString(R.string.corrected));
        }
        if (cache.userFlag()) {
            statuses.add(context.getString(R.string.flagged));
        }
        if (cache.dnf()) {
            statuses.add(context.getString(R.string.dnf));
        }
        if (cache.ftf()) {
            statuses.add(context.getString(R.string.ftf));
        }
        if (cache.premium()) {
            statuses.add(context.getString(R.string.premium));
        }
        if (cache.owned()) {
            statuses.add(context.getString(R.string.owned));
        }
        return String.join(context.getString(R.string.display_separator), statuses);
    }

    /**
     * When this screen was opened from the map, the cache's target data goes back to that map as a
     * result and this screen closes. Otherwise a new map opens for result 78 with the database
     * extras and the cache position.
     */
    private void showSelectedCacheOnMap() {
        CacheItem cache = selectedCache;
        if (cache == null) {
            return;
        }
        if (getIntent().getBooleanExtra("fromMap", false)) {
            Intent result = new Intent();
            result.putExtra("code", cache.code());
            result.putExtra("latitude", cache.latitude());
            result.putExtra("longitude", cache.longitude());
            result.putExtra("targetName", cache.name());
            result.putExtra("targetSubtitle", MapActivity.cacheSubtitle(this, cache.difficulty(),
                cache.terrain(), cache.container(), cache.code(), cache.favoritePoints()));
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("database", getIntent().getStringExtra("database"));
        intent.putExtra("sourceDatabase", getIntent().getStringExtra("sourceDatabase"));
        intent.putExtra("index", getIntent().getStringExtra("index"));
        intent.putExtra("latitude", cache.latitude());
        intent.putExtra("longitude", cache.longitude());
        intent.putExtra("code", cache.code());
        intent.putExtra("country", selectedCountry);
        intent.putExtra("region", selectedRegion);
        intent.putExtra("databaseName", getIntent().getStringExtra("databaseName"));
        intent.putExtra("activeCacheName", cache.name());
        intent.putExtra("activeCacheSubtitle", MapActivity.cacheSubtitle(this, cache.difficulty(),
            cache.terrain(), cache.container(), cache.code(), cache.favoritePoints()));
        startActivityForResult(intent, 78);
    }

    /**
     * When the map returns a different cache code, it replaces the code extra and recreates, so
     * the screen shows that cache. The same code or a cancelled result leaves the screen
     * unchanged.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 78 && resultCode == RESULT_OK && data != null) {
            String code = data.getStringExtra("code");
            if (code != null && selectedCache != null && !code.equals(selectedCache.code())) {
                getIntent().putExtra("code", code);
                recreate();
            }
        }
    }

    /**
     * Only http and https addresses leave the app, matched without regard to case. A null URI or
     * any other scheme does nothing.
     */
    private void openExternal(Uri uri) {
        if (uri == null) {
            return;
        }
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            // No registered browser can handle this external link.
        }
    }

    /**
     * Requires a fresh position and otherwise does nothing. The coordinate field starts at the
     * current position, the name is required and trimmed, and a successful save reopens on the
     * waypoints tab.
     */
    private void showWaypointDialog() {
        if (selectedCache == null || !Navigation.fresh(currentLocation)) {
            return;
        }
        LinearLayout fields = dialogFields();
        EditText name = field(R.string.waypoint_name, false);
        EditText coordinate = field(R.string.waypoint_coordinate, false);
        coordinate.setText(CoordinateFormatter.format(
            currentLocation.getLatitude(), currentLocation.getLongitude()));
        EditText comment = field(R.string.comment, true);
        fields.addView(UiTheme.field(name));
        fields.addView(UiTheme.field(coordinate));
        fields.addView(UiTheme.field(comment));
        AlertDialog dialog = new AppDialogBuilder(this).setTitle(R.string.add_waypoint).setView(fields)
            .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (name.getText().toString().trim().isEmpty()) {
                name.setError(getString(R.string.name_required));
                return;
            }
            try {
                double[] parsed = CoordinateParser.parse(coordinate.getText().toString());
                dialog.dismiss();
                writeChange(() -> GsakWriter.addWaypoint(sourceDatabase(), mirrorDatabase(), selectedCache.code(),
                    name.getText().toString().trim(), parsed[0], parsed[1], comment.getText().toString()), 3);
            } catch (IllegalArgumentException error) {
                coordinate.setError(getString(R.string.invalid_coordinate));
            }
        }));
        dialog.show();
    }

    /**
     * Projection from the device position needs a fresh fix. Without one, the button does nothing.
     */
    private void showProjectionFromCurrentLocation() {
        if (!Navigation.fresh(currentLocation)) {
            return;
        }
        showProjectionDialog(currentLocation.getLatitude(), currentLocation.getLongitude());
    }

    /**
     * The start coordinate starts at the given origin but can be edited. A comma is accepted as
     * the decimal sign, so "12,5" reads as 12.5. Bearing must lie in [0, 360) and distance must
     * not be negative. Text that is not a number throws NumberFormatException, a subclass of
     * IllegalArgumentException, and gets the same projection error on the distance field.
     */
    private void showProjectionDialog(double originLatitude, double originLongitude) {
        if (selectedCache == null) {
            return;
        }
        LinearLayout fields = dialogFields();
        EditText name = field(R.string.waypoint_name, false);
        EditText coordinate = field(R.string.waypoint_coordinate, false);
        coordinate.setText(CoordinateFormatter.format(originLatitude, originLongitude));
        EditText direction = field(R.string.direction_degrees, false);
        EditText distance = field(R.string.waypoint_distance_meters, false);
        EditText comment = field(R.string.comment, true);
        direction.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        distance.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        fields.addView(UiTheme.field(name));
        fields.addView(UiTheme.field(coordinate));
        fields.addView(UiTheme.field(direction));
        fields.addView(UiTheme.field(distance));
        fields.addView(UiTheme.field(comment));
        AlertDialog dialog = new AppDialogBuilder(this).setTitle(R.string.project_waypoint).setView(fields)
            .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (name.getText().toString().trim().isEmpty()) {
                name.setError(getString(R.string.name_required));
                return;
            }
            // The start is parsed separately so a bad coordinate is flagged on the coordinate
            // field, not on the distance.
            double[] start;
            try {
                start = CoordinateParser.parse(coordinate.getText().toString());
            } catch (IllegalArgumentException invalidCoordinate) {
                coordinate.setError(getString(R.string.invalid_coordinate));
                return;
            }
            try {
                double bearing = Double.parseDouble(direction.getText().toString().trim().replace(',', '.'));
                double meters = Double.parseDouble(distance.getText().toString().trim().replace(',', '.'));
                if (bearing < 0 || bearing >= 360 || meters < 0) {
                    throw new IllegalArgumentException();
                }
                double[] projected = project(start[0], start[1], bearing, meters);
                dialog.dismiss();
                writeChange(() -> GsakWriter.addWaypoint(sourceDatabase(), mirrorDatabase(), selectedCache.code(),
                    name.getText().toString().trim(), projected[0], projected[1], comment.getText().toString()), 3);
            } catch (IllegalArgumentException error) {
                distance.setError(getString(R.string.invalid_projection));
            }
        }));
        dialog.show();
    }

    /**
     * Returns the point reached by going the given metres on the given bearing as {latitude,
     * longitude} in degrees. Non-finite input, a latitude outside ±90 or a negative distance is
     * rejected. The bearing is not range-checked here, since the sine and cosine handle any angle.
     * Going about 110.6 km north from the equator ends near latitude 1°.
     */
    static double[] project(double latitude, double longitude, double bearingDegrees, double meters) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
            || !Double.isFinite(bearingDegrees) || !Double.isFinite(meters)
            || latitude < -90 || latitude > 90 || meters < 0) {
            throw AppError.argument(R.string.error_invalid_projection);
        }

        // This is Vincenty’s direct geodesic formulation on the WGS84 ellipsoid
        // (semi-minor axis in metres and flattening below).
        double minor = 6356752.314245179;
        double flattening = 0.0033528106647474805;
        double alpha1 = Math.toRadians(bearingDegrees);
        double sinAlpha1 = Math.sin(alpha1);
        double cosAlpha1 = Math.cos(alpha1);
        double reducedLatitude = Math.atan(Math.tan(Math.toRadians(latitude)) * 0.9966471893352525);
        double cosReduced = Math.cos(reducedLatitude);
        double sinReduced = Math.sin(reducedLatitude);
        double sigma1 = Math.atan2(Math.tan(reducedLatitude), cosAlpha1);
        double sinAlpha = cosReduced * sinAlpha1;
        double cosSquaredAlpha = 1 - sinAlpha * sinAlpha;
        double uSquared = 2.723316061075547E11 * cosSquaredAlpha / 4.0408299984661445E13;
        double a = 1 + uSquared / 16384 * (4096 + uSquared * (-768 + uSquared * (320 - 175 * uSquared)));
        double b = uSquared / 1024 * (256 + uSquared * (-128 + uSquared * (74 - 47 * uSquared)));
        // The first estimate of the angular distance on the auxiliary sphere, which the loop then
        // corrects.
        double sigma = meters / (minor * a);
        int iteration = 0;
        double cos2SigmaM;
        double sinSigma;
        double cosSigma;
        double previousSigma;
        // Repeats the correction until the angle changes by at most 1e-12 radians. The
        // pre-increment stops it after 100 rounds, and reaching that count is reported as
        // non-convergence rather than returning an imprecise point.
        do {
            cos2SigmaM = Math.cos(2 * sigma1 + sigma);
            sinSigma = Math.sin(sigma);
            cosSigma = Math.cos(sigma);
            double deltaSigma = b * sinSigma * (cos2SigmaM + b / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                - b / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
            previousSigma = sigma;
            sigma = meters / (minor * a) + deltaSigma;
        } while (Math.abs(sigma - previousSigma) > 1e-12 && ++iteration < 100);
        if (iteration >= 100) {
            throw AppError.argument(R.string.error_projection_did_not_converge);
        }
        double latitudeTerm = sinReduced * sinSigma - cosReduced * cosSigma * cosAlpha1;
        double endLatitude = Math.atan2(
            sinReduced * cosSigma + cosReduced * sinSigma * cosAlpha1,
            Math.sqrt(sinAlpha * sinAlpha + latitudeTerm * latitudeTerm) * 0.9966471893352525);
        double lambda = Math.atan2(sinSigma * sinAlpha1,
            cosReduced * cosSigma - sinReduced * sinSigma * cosAlpha1);
        double c = 0.00020955066654671753 * cosSquaredAlpha * (4 + flattening * (4 - 3 * cosSquaredAlpha));
        double longitudeDifference = lambda - (1 - c) * flattening * sinAlpha
            * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        // Brings the longitude back into [-180, 180). For example, 179 plus a 2° difference gives
        // (181 + 540) % 360 - 180 = 1 - 180 = -179.
        double resultingLongitude = (longitude + Math.toDegrees(longitudeDifference) + 540) % 360 - 180;
        return new double[]{Math.toDegrees(endLatitude), resultingLongitude};
    }

    /**
     * Shows the short description, a rule, then the long one with its additional-waypoints section
     * cut. If the long text begins with the short text followed by "<br/>", that copy is removed
     * so it does not show twice. A blank short description returns only the trimmed long text.
     */
    static String descriptionHtml(String shortDescription, String longDescription) {
        String content = descriptionWithoutAdditionalWaypoints(longDescription);
        if (shortDescription == null || shortDescription.isBlank()) {
            return content;
        }
        String repeatedShortDescription = shortDescription + "<br/>";
        if (content.startsWith(repeatedShortDescription)) {
            content = content.substring(repeatedShortDescription.length());
        }
        return shortDescription + "<hr>" + content;
    }

    /**
     * Cuts the HTML at the last occurrence of the phrase, found without regard to case, from the
     * start of the tag just before it. In "<p>Text</p><h3>Additional Waypoints</h3>…" only
     * "<p>Text</p>" remains. With no "<" before the phrase, the cut falls at the phrase itself.
     * Null gives "".
     */
    static String descriptionWithoutAdditionalWaypoints(String html) {
        if (html == null) {
            return "";
        }
        String comparable = html.toLowerCase(Locale.ROOT);
        int heading = comparable.lastIndexOf("additional waypoints");
        if (heading < 0) {
            return html;
        }
        int tagStart = html.lastIndexOf('<', heading);
        return html.substring(0, tagStart < 0 ? heading : tagStart);
    }

    /**
     * The date starts as today in ISO form and must parse as a LocalDate after trimming. Kind
     * FOUND records "Attended" for event types and "Found it" for others, DNF records "Didn't find
     * it", and anything else writes a note. The log text is stored untrimmed, and a successful
     * save reopens on the logs tab.
     */
    private void showLogDialog(String kind) {
        if (selectedCache == null) {
            return;
        }
        LinearLayout fields = dialogFields();
        EditText date = field(R.string.log_date, false);
        date.setText(LocalDate.now().toString());
        DatePickerSupport.attach(date);
        EditText text = field(R.string.log_text, true);
        fields.addView(UiTheme.field(date));
        fields.addView(UiTheme.field(text));
        int title = "FOUND".equals(kind) ? R.string.mark_found : "DNF".equals(kind) ? R.string.mark_not_found : R.string.write_note;
        AlertDialog dialog = new AppDialogBuilder(this).setTitle(title).setView(fields)
            .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                LocalDate.parse(date.getText().toString().trim());
            } catch (Exception error) {
                date.setError(getString(R.string.invalid_date));
                return;
            }
            String logType = "FOUND".equals(kind) ? (isEvent(selectedCache.type()) ? "Attended" : "Found it")
                : "DNF".equals(kind) ? "Didn't find it" : "Write note";
            dialog.dismiss();
            writeChange(() -> GsakWriter.addLog(sourceDatabase(), mirrorDatabase(), selectedCache.code(),
                logType, date.getText().toString().trim(), text.getText().toString()), 2);
        }));
        dialog.show();
    }

    /**
     * True when the upper-cased type occurs within the letter list, so a single code letter from
     * that list counts as an event. A null type never does.
     */
    private boolean isEvent(String type) {
        return type != null && "CDEFJPXZ".contains(type.toUpperCase(Locale.ROOT));
    }

    private LinearLayout dialogFields() {
        return UiTheme.dialogFields(this);
    }

    /**
     * Builds a ClearableEditText with a hint. A multiline field may wrap and starts at one line.
     */
    private EditText field(int hint, boolean multiline) {
        EditText field = new ClearableEditText(this);
        field.setHint(hint);
        field.setSingleLine(!multiline);
        if (multiline) {
            field.setMinLines(1);
        }
        return field;
    }

    /**
     * The file from the database extra. load() reads from it, and every write receives it as the
     * mirror alongside the source.
     */
    private File mirrorDatabase() {
        return new File(getIntent().getStringExtra("database"));
    }

    /**
     * Null when no sourceDatabase extra was given, and writes receive that null as it is.
     */
    private File sourceDatabase() {
        String path = getIntent().getStringExtra("sourceDatabase");
        return path == null ? null : new File(path);
    }

    /**
     * Queues the write on the single writer thread. After a successful write, the activity
     * finishes if finishAfterLog is set, for every kind of change. Otherwise targetTab is stored
     * as the openTab extra and the activity is recreated. An exception leaves the screen unchanged
     * and shows an error dialog. Tab indices: 0 overview, 2 logs, 3 waypoints.
     */
    private void writeChange(Runnable write, int targetTab) {
        // Writes run off the UI thread in order on the writer thread. Both the success and the
        // failure reactions go back to the UI thread.
        writer.execute(() -> {
            try {
                write.run();
                runOnUiThread(() -> {
                    if (getIntent().getBooleanExtra("finishAfterLog", false)) {
                        finish();
                    } else {
                        getIntent().putExtra("openTab", targetTab);
                        recreate();
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && !isFinishing()) {
                        new AppDialogBuilder(this).setMessage(R.string.write_failed).setPositiveButton(R.string.ok, null).show();
                    }
                });
            }
        });
    }

    /**
     * Renders each log as a styled block. A local log counts as pending unless its key, the
     * mirror's absolute path, "|" and the log id, is in the exported_logs preference set. A
     * pending log's heading gets the pending symbol, and the span colours the heading's first
     * character. The type word is bolded and, when logTypeColor gives a colour, tinted.
     */
    private void renderLogs(List<LogItem> logs) {
        Set<String> exportedKeys = getSharedPreferences("exported_logs", MODE_PRIVATE)
            .getStringSet("global", Collections.emptySet());
        for (LogItem log : logs) {
            boolean pending = log.local() && !exportedKeys.contains(mirrorDatabase().getAbsolutePath() + "|" + log.id());
            String displayedType = AppContentLabels.localLogType(this, log.type());
            String text = getString(R.string.log_heading,
                pending ? getString(R.string.pending_log_symbol) : "",
                displayedType, log.date(), log.by());
            SpannableStringBuilder styled = new SpannableStringBuilder(text);
            int typeColor = logTypeColor(log.type());
            int typeStart = styled.toString().indexOf(displayedType);
            if (pending) {
                styled.setSpan(new ForegroundColorSpan(0xfff28c28), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            styled.setSpan(new StyleSpan(Typeface.BOLD), typeStart, typeStart + displayedType.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (typeColor != 0) {
                styled.setSpan(new ForegroundColorSpan(typeColor), typeStart, typeStart + displayedType.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Records where the body starts so URL detection leaves the heading alone.
            int logBodyStart = styled.length();
            // A local log is plain text as typed in the log dialog (lHasHtml=0), so it is shown as
            // is; read as HTML, its line breaks would collapse and a "<" would start a tag.
            styled.append(log.local() ? log.text() : Html.fromHtml(log.text(), Html.FROM_HTML_MODE_COMPACT));
            if (!log.local()) {
                linkifyPlainUrls(styled, logBodyStart);
            }
            TextView block = textBlock(styled);
            // Only HTML logs can contain links, so only they get a movement method that makes URL
            // spans clickable.
            if (!log.local()) {
                block.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // Local logs show an edit icon. Tapping one opens LocalLogsActivity filtered to this
            // cache, and refreshAfterLogEditor makes onResume rebuild the screen afterwards.
            if (log.local()) {
                block.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_edit, 0);
                block.setOnClickListener(view -> {
                    Intent intent = new Intent(this, LocalLogsActivity.class);
                    intent.putExtra("database", mirrorDatabase().getAbsolutePath());
                    if (sourceDatabase() != null) {
                        intent.putExtra("sourceDatabase", sourceDatabase().getAbsolutePath());
                    }
                    intent.putExtra("parentFilter", selectedCache.code());
                    refreshAfterLogEditor = true;
                    startActivity(intent);
                });
            }
            binding.logsContent.addView(block);
        }
    }


    static void linkifyPlainUrls(SpannableStringBuilder text, int from) {
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        // Adding spans does not change the characters, so the matcher stays valid over the builder
        // while the loop runs.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            if (start < from) {
                continue;
            }
            while (end > start && ".,;!?)]}".indexOf(text.charAt(end - 1)) >= 0) {
                end--;
            }
            if (end <= start || text.getSpans(start, end, URLSpan.class).length != 0) {
                continue;
            }
            String url = text.subSequence(start, end).toString();
            String lower = url.toLowerCase(Locale.ROOT);
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                url = "https://" + url;
            }
            text.setSpan(new URLSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Compares the trimmed, lower-cased type with three fixed groups and returns one opaque colour
     * per group. Unknown types and null give 0, which renderLogs reads as "no colour".
     */
    static int logTypeColor(String type) {
        if (type == null) {
            return 0;
        }
        String value = type.trim().toLowerCase(Locale.ROOT);
        if (Set.of("found it", "attended", "webcam photo taken").contains(value)) {
            return 0xff218838;
        }
        if (Set.of("didn't find it", "archive", "temporarily disable listing",
            "disabled", "retract listing", "needs maintenance", "needs archived",
            "owner attention requested", "reviewer attention requested").contains(value)) {
            return 0xffc62828;
        }
        if (Set.of("publish listing", "enable listing", "enable").contains(value)) {
            return 0xffffb300;
        }
        return 0;
    }

    /**
     * Builds one square cell per attribute at 70 % of 54 dp, for example 76 px at density 2, since
     * 108 × 0.7 = 75.6 rounds to 76. Attribute id 16 is skipped. A cell shows a known icon, or
     * else a text fallback with the included or excluded sign and the id.
     */
    private void renderAttributes(List<AttributeItem> attributes) {
        binding.attributesTitle.setText(R.string.attributes);
        for (AttributeItem attribute : attributes) {
            if (attribute.id() == 16) {
                continue;
            }
            FrameLayout cell = new FrameLayout(this);
            GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams();
            cellParams.width = Math.round(dp(54) * 0.7f);
            cellParams.height = Math.round(dp(54) * 0.7f);
            cellParams.setMargins(0, 0, dp(2), dp(2));
            cell.setLayoutParams(cellParams);
            ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setPadding(dp(1), dp(1), dp(1), dp(1));
            boolean knownIcon = AttributeIcons.show(icon, attribute.id());
            if (knownIcon) {
                icon.setAlpha(1f);
            } else {
                TextView fallback = new TextView(this);
                fallback.setText(getString(R.string.unknown_attribute_icon,
                    getString(attribute.included() ? R.string.map_control_plus : R.string.map_control_minus),
                    attribute.id()));
                fallback.setGravity(Gravity.CENTER);
                fallback.setTypeface(null, Typeface.BOLD);
                fallback.setTextColor(Color.rgb(45, 45, 45));
                fallback.setBackgroundColor(Color.rgb(224, 224, 224));
                cell.addView(fallback, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            if (knownIcon) {
                cell.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            // The overlay for an excluded attribute is added last, so it draws on top of the icon
            // or fallback.
            if (!attribute.included()) {
                cell.addView(new NegativeAttributeView(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            cell.setContentDescription((attribute.included() ? "" : getString(R.string.attribute_not) + " ") + getString(R.string.attribute_number, attribute.id()));
            binding.attributesGrid.addView(cell);
        }
    }

    /**
     * Each waypoint becomes a row with a tappable text block, which opens the action list, and a
     * button for direct navigation. User-created waypoints get the own-waypoint symbol and a
     * different background. A non-blank comment is appended as a separate paragraph.
     */
    private void renderWaypoints(List<WaypointItem> waypoints) {
        for (WaypointItem waypoint : waypoints) {
            String marker = waypoint.userCreated() ? getString(R.string.own_waypoint_symbol) : "";
            String text = getString(R.string.waypoint_details,
                waypoint.code(),
                marker,
                AppContentLabels.waypointType(this, waypoint),
                waypoint.name(),
                CoordinateFormatter.format(waypoint.latitude(), waypoint.longitude()))
                + (waypoint.comment().isBlank() ? "" : getString(R.string.display_paragraphs, "", waypoint.comment()));
            TextView block = textBlock(text);
            block.setOnClickListener(view -> showWaypointActions(waypoint));
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(getColor(waypoint.userCreated() ? R.color.waypoint_user_surface : R.color.app_surface_variant));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, 0, 0, dp(10));
            row.setLayoutParams(rowParams);
            block.setBackgroundColor(Color.TRANSPARENT);
            row.addView(block, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton navigate = new ImageButton(this);
            navigate.setImageResource(android.R.drawable.ic_menu_directions);
            navigate.setImageTintList(ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.navigation_icon)));
            navigate.setBackgroundColor(Color.TRANSPARENT);
            navigate.setContentDescription(getString(R.string.navigate_by_car));
            navigate.setOnClickListener(view -> openNavigation(waypoint.latitude(), waypoint.longitude(), waypoint.name()));
            row.addView(navigate, new LinearLayout.LayoutParams(dp(48), dp(48)));
            binding.waypointsContent.addView(row);
        }
    }

    /**
     * The list order fixes the meaning of each index: 0 map, 1 copy, 2 navigate, 3 project, then
     * edit. Edit is added only for user-created waypoints, so the final branch can only be reached
     * for them.
     */
    private void showWaypointActions(WaypointItem waypoint) {
        List<String> actions = new ArrayList<>();
        actions.add(getString(R.string.show_on_map));
        actions.add(getString(R.string.copy_coordinates));
        actions.add(getString(R.string.open_navigation_app));
        actions.add(getString(R.string.project_waypoint));
        if (waypoint.userCreated()) {
            actions.add(getString(R.string.edit_waypoint));
        }
        new AppDialogBuilder(this)
            .setTitle(waypoint.name())
            .setItems(actions.toArray(new String[0]), (dialog, which) -> {
                if (which == 0) {
                    CacheItem current = selectedCache;
                    if (current == null) {
                        return;
                    }
                    // Opens the map centred on the waypoint and marked as its target, while
                    // keeping this cache as the active one. It is not started for a result, so a
                    // cache picked there does not change this screen.
                    Intent intent = new Intent(this, MapActivity.class);
                    intent.putExtra("database", mirrorDatabase().getAbsolutePath());
                    intent.putExtra("sourceDatabase", getIntent().getStringExtra("sourceDatabase"));
                    intent.putExtra("index", getIntent().getStringExtra("index"));
                    intent.putExtra("databaseName", getIntent().getStringExtra("databaseName"));
                    intent.putExtra("code", current.code());
                    intent.putExtra("country", selectedCountry);
                    intent.putExtra("region", selectedRegion);
                    intent.putExtra("latitude", waypoint.latitude());
                    intent.putExtra("longitude", waypoint.longitude());
                    intent.putExtra("targetLatitude", waypoint.latitude());
                    intent.putExtra("targetLongitude", waypoint.longitude());
                    intent.putExtra("targetName", waypoint.name());
                    intent.putExtra("targetWaypoint", true);
                    intent.putExtra("activeCacheName", current.name());
                    intent.putExtra("activeCacheSubtitle", MapActivity.cacheSubtitle(this,
                        current.difficulty(), current.terrain(), current.container(), current.code(), current.favoritePoints()));
                    startActivity(intent);
                } else if (which == 1) {
                    copyCoordinates(waypoint.latitude(), waypoint.longitude());
                } else if (which == 2) {
                    openNavigation(waypoint.latitude(), waypoint.longitude(), waypoint.name());
                } else if (which == 3) {
                    showProjectionDialog(waypoint.latitude(), waypoint.longitude());
                } else {
                    showEditWaypointDialog(waypoint);
                }
            })
            .show();
    }

    /**
     * Save and delete each recreate the activity on the waypoints tab. Delete asks for
     * confirmation in a second dialog, and the edit dialog closes only after that confirmation.
     */
    private void showEditWaypointDialog(WaypointItem waypoint) {
        LinearLayout fields = dialogFields();
        EditText name = field(R.string.waypoint_name, false);
        name.setText(waypoint.name());
        EditText coordinate = field(R.string.waypoint_coordinate, false);
        coordinate.setText(CoordinateFormatter.format(waypoint.latitude(), waypoint.longitude()));
        EditText comment = field(R.string.comment, true);
        comment.setText(waypoint.comment());
        fields.addView(UiTheme.field(name));
        fields.addView(UiTheme.field(coordinate));
        fields.addView(UiTheme.field(comment));
        AlertDialog dialog = new AppDialogBuilder(this)
            .setTitle(R.string.edit_waypoint)
            .setView(fields)
            .setNeutralButton(R.string.delete, null)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create();
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> new AppDialogBuilder(this)
                .setMessage(R.string.delete_waypoint_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (confirmation, which) -> {
                    dialog.dismiss();
                    writeChange(() -> GsakWriter.deleteWaypoint(sourceDatabase(), mirrorDatabase(),
                        selectedCache.code(), waypoint.code()), 3);
                })
                .show());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (name.getText().toString().trim().isEmpty()) {
                    name.setError(getString(R.string.name_required));
                    return;
                }
                try {
                    double[] parsed = CoordinateParser.parse(coordinate.getText().toString());
                    dialog.dismiss();
                    writeChange(() -> GsakWriter.updateWaypoint(sourceDatabase(), mirrorDatabase(),
                        selectedCache.code(), waypoint.code(), name.getText().toString().trim(),
                        parsed[0], parsed[1], comment.getText().toString()), 3);
                } catch (IllegalArgumentException error) {
                    coordinate.setError(getString(R.string.invalid_coordinate));
                }
            });
        });
        dialog.show();
    }

    /**
     * With no images, the container centres a single placeholder message. Otherwise each image
     * gets a title, which falls back to the description when the name is blank, and a 260 dp
     * preview loaded by Glide. Tapping a preview opens the viewer with every image address, in
     * list order, plus the tapped index.
     */
    private void renderImages(List<ImageItem> images) {
        binding.imagesContent.setGravity(images.isEmpty() ? Gravity.CENTER : Gravity.TOP);
        if (images.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.no_images);
            empty.setGravity(Gravity.CENTER);
            empty.setTextSize(15);
            empty.setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface));
            binding.imagesContent.addView(empty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }
        ArrayList<String> urls = new ArrayList<>();
        for (ImageItem image : images) {
            urls.add(image.url());
        }
        // urls is filled in the same order as this loop, so openIndex points the viewer at the
        // tapped image.
        for (int index = 0; index < images.size(); index++) {
            ImageItem image = images.get(index);
            int openIndex = index;
            TextView title = new TextView(this);
            title.setText(image.name().isBlank() ? image.description() : image.name());
            title.setTextSize(16);
            title.setPadding(0, dp(12), 0, dp(6));
            binding.imagesContent.addView(title);
            ImageView preview = new ImageView(this);
            preview.setAdjustViewBounds(true);
            preview.setContentDescription(title.getText());
            preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            binding.imagesContent.addView(preview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(260)));
            Glide.with(this)
                .load(image.url())
                .fitCenter()
                .into(preview);
            preview.setOnClickListener(view -> {
                Intent intent = new Intent(this, ImageViewerActivity.class);
                intent.putStringArrayListExtra("images", urls);
                intent.putExtra("index", openIndex);
                startActivity(intent);
            });
        }
    }

    /**
     * The shared style for log and waypoint blocks: full width, 16 sp text in the theme's
     * on-surface colour, and an 8 dp gap below.
     */
    private TextView textBlock(CharSequence value) {
        TextView block = new TextView(this);
        block.setText(value);
        block.setTextSize(16);
        block.setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface));
        block.setBackgroundColor(getColor(R.color.app_surface_variant));
        block.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(8));
        block.setLayoutParams(params);
        return block;
    }

    /**
     * Converts density-independent pixels to rounded pixels. At density 2.625, dp(16) =
     * round(42.0) = 42.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the arguments as label/value pairs. Each pair becomes a bold heading followed by its
     * value, with a blank line between pairs. A trailing unpaired value is ignored, and a null
     * value shows as empty. For four values the result is heading1, value1, a blank line,
     * heading2, value2.
     */
    private SpannableStringBuilder labeledLines(String... values) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        for (int index = 0; index + 1 < values.length; index += 2) {
            if (index > 0) {
                result.append("\n\n");
            }
            int start = result.length();
            result.append(getString(R.string.label_heading, values[index]));
            result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.append(getString(R.string.label_value_lines, "", values[index + 1] == null ? "" : values[index + 1]));
        }
        return result;
    }

    /**
     * Resolves a theme attribute and uses its data word as the colour.
     */
    private int themeColor(int attribute) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(attribute, value, true);
        return value.data;
    }

    /**
     * Saves the tab and the scroll offsets under the keys that onCreate reads back.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("selectedTab", binding.tabs.getSelectedTabPosition());
        outState.putInt("overviewScroll", binding.overviewPage.getScrollY());
        outState.putInt("logsScroll", binding.logsPage.getScrollY());
        outState.putInt("waypointsScroll", binding.waypointsPage.getScrollY());
        outState.putInt("imagesScroll", binding.imagesPage.getScrollY());
        outState.putInt("descriptionScroll", binding.description.getScrollY());
        super.onSaveInstanceState(outState);
    }

    /**
     * Re-applies the toolbar title, then rebuilds on the logs tab if the local log editor was
     * opened. It returns early in that case because recreate discards this instance. Location
     * updates are only requested when fine or coarse permission is granted.
     */
    @Override protected void onResume() {
        super.onResume();
        showSelectedCacheInToolbar();
        if (refreshAfterLogEditor) {
            refreshAfterLogEditor = false;
            getIntent().putExtra("openTab", 2);
            recreate();
            return;
        }
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        if ((fine || coarse) && locationManager != null) {
            // Seeds the position from each enabled provider's last known fix, then asks for
            // updates at most every 3 s and 2 m. A provider that throws SecurityException is skipped.
            for (String provider : locationManager.getProviders(true)) {
                try {
                    updateCurrentLocation(locationManager.getLastKnownLocation(provider));
                    locationManager.requestLocationUpdates(provider, 3000L, 2.0f, locationListener);
                } catch (SecurityException ignored) {
                }
            }
        }
    }

    /**
     * Stops location updates while the screen is not in the foreground, so positions only arrive
     * while dialogs can use them.
     */
    @Override protected void onPause() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // shutdown lets the running write and those still waiting in the queue finish.
        writer.shutdown();
        super.onDestroy();
    }

    /**
     * Going up simply closes this screen and returns to whatever opened it.
     */
    @Override public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
