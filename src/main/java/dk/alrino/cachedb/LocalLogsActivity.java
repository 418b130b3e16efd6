/*
 * Shows locally written logs as a scrollable list of checkable rows, lets the user edit or delete
 * each one, and exports the checked ones to a visits file. load rebuilds the whole list from
 * DatabaseMirror.allLocalLogs, optionally narrowed by the parentFilter extra, and pre-checks rows
 * whose keys are not in the stored exported set. Every database change and the export run on one
 * single-thread executor, and each successful task calls load on the UI thread so the list shows
 * the new state. The "exported_logs" preferences under key "global" hold the entry keys shared by
 * load, export, delete and reset.
 */
package dk.alrino.cachedb;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalLogsActivity extends AppCompatActivity {
    private LinearLayout content;
    private final List<CheckBox> logChecks = new ArrayList<>();
    private List<LocalLogEntry> entries = new ArrayList<>();
    /**
     * selected holds the keys of checked rows and is kept in step by each checkbox listener; the
     * single-thread writer runs database writes and exports one at a time in submission order.
     */
    private final Set<String> selected = new HashSet<>(); private final ExecutorService writer = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(getColor(R.color.app_background));
        SystemBarInsets.apply(root);
        MaterialToolbar toolbar = new MaterialToolbar(this); toolbar.setTitle(R.string.local_logs); toolbar.setBackgroundColor(getColor(R.color.primary)); root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(12), dp(12), dp(12), dp(12)); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(root);
        setSupportActionBar(toolbar); if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); } ToolbarStyle.apply(this, toolbar);
        // load fills content, so it must run after the view tree above is built.
        load();
    }

    /**
     * Select all is disabled when there are no rows, and since load calls invalidateOptionsMenu
     * this is re-evaluated after every reload; Delete all is left out whenever the parentFilter
     * extra is present.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) { menu.add(R.string.export_visits).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); menu.add(R.string.reset_exported).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); menu.add(R.string.select_all_logs).setEnabled(!logChecks.isEmpty()).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); if (!getIntent().hasExtra("parentFilter")) { menu.add(R.string.delete_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); } return true; }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Items carry no ids and are matched by title text; anything unmatched, such as the up
        // arrow, goes to the superclass.
        if (item.getTitle().equals(getString(R.string.export_visits))) { export(); }
        else if (item.getTitle().equals(getString(R.string.reset_exported))) { getSharedPreferences("exported_logs", MODE_PRIVATE).edit().remove("global").apply(); load(); }
        else if (item.getTitle().equals(getString(R.string.select_all_logs))) { for (CheckBox check : logChecks) { check.setChecked(true); } }
        else if (item.getTitle().equals(getString(R.string.delete_all))) { confirmDeleteAll(); }
        else { return super.onOptionsItemSelected(item); } return true;
    }

    private void load() {
        // Rows, checkboxes and selected keys are cleared together so no stale key from a previous
        // list survives into the rebuilt one.
        content.removeAllViews(); logChecks.clear(); selected.clear(); invalidateOptionsMenu();
        // With a parentFilter, only entries from the database named by the "database" extra whose
        // log parent matches are kept; if loading throws, the method returns and leaves the
        // content empty.
        try { String parent = getIntent().getStringExtra("parentFilter"); entries = DatabaseMirror.allLocalLogs(this); if (parent != null) { entries = entries.stream().filter(candidate -> candidate.database().equals(mirror()) && parent.equals(candidate.log().parent())).toList(); } } catch (Exception e) { return; }
        if (entries.isEmpty()) { content.addView(block(getString(R.string.no_local_logs))); return; }
        // Keys of entries exported earlier; this set is only read here, and the writers copy it
        // before changing it.
        Set<String> exported = getSharedPreferences("exported_logs", MODE_PRIVATE).getStringSet("global", Collections.emptySet());
        for (LocalLogEntry entry : entries) {
            LogItem log = entry.log(); boolean wasExported = exported.contains(entry.key());
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackgroundColor(getColor(R.color.app_surface_variant)); LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); rowParams.setMargins(0, 0, 0, dp(8)); row.setLayoutParams(rowParams);
            CheckBox check = new CheckBox(this); logChecks.add(check);
            // The label is the parent alone when the cache name is blank, otherwise parent paired
            // with name, then a type, date, time and export-status line, plus the text as a
            // paragraph when not blank. setChecked runs before the listener is attached, so
            // unexported keys are added to selected by hand here.
            StringBuilder builder = new StringBuilder().append(getString(R.string.display_two_lines, log.cacheName().isBlank() ? log.parent() : getString(R.string.display_pair, log.parent(), log.cacheName()), getString(R.string.local_log_details, displayType(log.type()), log.date(), log.time(), getString(wasExported ? R.string.already_exported : R.string.not_exported)))); check.setText(builder.append(log.text().isBlank() ? "" : getString(R.string.display_paragraphs, "", log.text())).toString()); check.setTextSize(16); check.setTextColor(getColor(R.color.app_on_surface)); check.setPadding(dp(16), dp(12), dp(4), dp(12)); check.setChecked(!wasExported); if (!wasExported) { selected.add(entry.key()); } check.setOnCheckedChangeListener((view, checked) -> { if (checked) { selected.add(entry.key()); } else { selected.remove(entry.key()); } });
            row.addView(check, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Each row's edit button opens the edit dialog for that row's entry.
            ImageButton edit = new ImageButton(this); edit.setImageResource(android.R.drawable.ic_menu_edit); edit.setContentDescription(getString(R.string.edit_log)); edit.setBackgroundColor(Color.TRANSPARENT); edit.setOnClickListener(view -> edit(entry));
            row.addView(edit, new LinearLayout.LayoutParams(dp(52), dp(52))); content.addView(row);
        }
    }

    private void edit(LocalLogEntry entry) {
        // Spinner positions are 0 found, 1 not found, 2 note; a stored "Didn't find it" selects 1,
        // "Write note" selects 2, and anything else, including "Attended", selects 0.
        LogItem log = entry.log(); LinearLayout fields = fields(); Spinner type = new Spinner(this); type.setAdapter(new ArrayAdapter<>(this, R.layout.dialog_item, new String[] { getString(R.string.mark_found), getString(R.string.mark_not_found), getString(R.string.write_note) })); type.setSelection("Didn't find it".equals(log.type()) ? 1 : "Write note".equals(log.type()) ? 2 : 0); EditText date = field(R.string.log_date, false); date.setText(log.date()); DatePickerSupport.attach(date); EditText text = field(R.string.log_text, true); text.setText(log.text()); fields.addView(type); fields.addView(UiTheme.field(date)); fields.addView(UiTheme.field(text));
        // The buttons get null listeners here and are rebound once the dialog is shown, so a click
        // can leave the dialog open; a listener passed here would always dismiss it.
        AlertDialog dialog = new AppDialogBuilder(this).setTitle(log.parent()).setView(fields).setNeutralButton(R.string.delete, null).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null).create();
        dialog.setOnShowListener(di -> {
            // Delete asks for a second confirmation; on confirm the edit dialog closes and, on the
            // writer thread, the log is deleted and its key dropped from the exported set.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> new AppDialogBuilder(this).setMessage(R.string.delete_log_confirm).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete, (d, w) -> { dialog.dismiss(); write(() -> { GsakWriter.deleteLog(sourceFor(entry), entry.database(), log.id(), log.parent()); removeExportMark(entry); }); }).show());
            // The date must parse as an ISO local date, otherwise an error is set and the dialog
            // stays open. Position 0 saves "Attended" when the log already had that type and
            // "Found it" otherwise, so an Attended log keeps its type unless the spinner is
            // changed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { try { LocalDate.parse(date.getText().toString().trim()); } catch (Exception e) { date.setError(getString(R.string.invalid_date)); return; } String value = type.getSelectedItemPosition() == 1 ? "Didn't find it" : type.getSelectedItemPosition() == 2 ? "Write note" : "Attended".equals(log.type()) ? "Attended" : "Found it"; dialog.dismiss(); write(() -> GsakWriter.updateLog(sourceFor(entry), entry.database(), log.id(), log.parent(), value, date.getText().toString().trim(), text.getText().toString())); });
        });
        dialog.show();
    }

    private void export() {
        if (entries.isEmpty()) { return; }
        // Only checked entries are exported; with none checked nothing happens.
        List<LocalLogEntry> chosen = entries.stream().filter(entry -> selected.contains(entry.key())).toList(); if (chosen.isEmpty()) { return; }
        String sourcePath = getIntent().getStringExtra("sourceDatabase");
        if (sourcePath == null || sourcePath.isBlank()) { return; }
        // Visits are written two folders above the source database file.
        File folder = new File(sourcePath).getParentFile(); File target = folder == null ? null : folder.getParentFile(); if (target == null || !target.isDirectory()) { return; }
        // On the writer thread the file is written, the running total grows by the number exported
        // (10 stored plus 3 chosen gives 13), the entries are marked exported and the list
        // reloads. If the file write throws, neither the total nor the marks change and an error
        // dialog is shown.
        writer.execute(() -> { try { TimestampedVisitsExport.write(this, target, chosen.stream().map(LocalLogEntry::log).toList()); SharedPreferences statistics = getSharedPreferences("export_statistics", MODE_PRIVATE); long total = statistics.getLong("total_exported_logs", 0); statistics.edit().putLong("total_exported_logs", total + chosen.size()).commit(); markExported(chosen); runOnUiThread(this::load); } catch (Exception e) { runOnUiThread(() -> new AppDialogBuilder(this).setMessage(R.string.file_write_error).setPositiveButton(R.string.ok, null).show()); } });
    }

    private void confirmDeleteAll() {
        if (entries.isEmpty()) { return; }
        // The deletes iterate a copy of entries on the writer thread; afterwards every export mark
        // is cleared, not just those of the deleted entries.
        new AppDialogBuilder(this).setMessage(R.string.delete_all_logs_confirm).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete_all, (dialog, which) -> write(() -> { for (LocalLogEntry entry : new ArrayList<>(entries)) { GsakWriter.deleteLog(sourceFor(entry), entry.database(), entry.log().id(), entry.log().parent()); } getSharedPreferences("exported_logs", MODE_PRIVATE).edit().remove("global").apply(); })).show();
    }
    /**
     * The stored set is copied before adding, because the set returned by getStringSet must not be
     * modified in place.
     */
    private void markExported(List<LocalLogEntry> chosen) { Set<String> values = new HashSet<>(getSharedPreferences("exported_logs", MODE_PRIVATE).getStringSet("global", Collections.emptySet())); for (LocalLogEntry entry : chosen) { values.add(entry.key()); } getSharedPreferences("exported_logs", MODE_PRIVATE).edit().putStringSet("global", values).apply(); }
    private void removeExportMark(LocalLogEntry entry) { Set<String> values = new HashSet<>(getSharedPreferences("exported_logs", MODE_PRIVATE).getStringSet("global", Collections.emptySet())); values.remove(entry.key()); getSharedPreferences("exported_logs", MODE_PRIVATE).edit().putStringSet("global", values).apply(); }
    /**
     * Writes always go to the database file the entry was read from.
     */
    private File sourceFor(LocalLogEntry entry) { return entry.database(); }
    private void write(Runnable action) { write(action, false); }
    /**
     * A successful action reloads the list on the UI thread; an exception shows an error dialog and
     * no reload happens.
     */
    private void write(Runnable action, boolean exporting) { writer.execute(() -> { try { action.run(); runOnUiThread(this::load); } catch (Exception e) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) new AppDialogBuilder(this).setMessage(R.string.write_failed).setPositiveButton(R.string.ok, null).show(); }); } }); }
    private LinearLayout fields() { return UiTheme.dialogFields(this); }
    private EditText field(int hint, boolean multi) { EditText input = new ClearableEditText(this); input.setHint(hint); input.setSingleLine(!multi); if (multi) { input.setMinLines(1); } return input; }
    private TextView block(String text) { TextView view = new TextView(this); view.setText(text); view.setTextSize(16); view.setTextColor(getColor(R.color.app_on_surface)); view.setBackgroundColor(getColor(R.color.app_surface_variant)); view.setPadding(dp(16), dp(12), dp(16), dp(12)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, 0, 0, dp(8)); view.setLayoutParams(params); return view; }
    private String displayType(String type) { return AppContentLabels.localLogType(this, type); }
    private File mirror() { return new File(getIntent().getStringExtra("database")); }
    /**
     * Converts dp to pixels with rounding: 56 dp at density 2.75 gives 154 px.
     */
    private int dp(int dips) { return Math.round(dips * getResources().getDisplayMetrics().density); }
    /**
     * shutdown lets a running write and queued tasks that have not started finish.
     */
    @Override protected void onDestroy() { writer.shutdown(); super.onDestroy(); }
    /**
     * The up arrow simply closes the activity.
     */
    @Override public boolean onSupportNavigateUp() { finish(); return true; }
}
