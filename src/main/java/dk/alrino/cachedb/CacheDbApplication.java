/*
 * Process-wide entry point that applies the app language, builds the shared coordinators and
 * follows every activity's lifecycle. It counts started activities to detect a return to the
 * foreground. The first resume after such a return re-checks the last selected database source and
 * hands the prepared result to the open activities. Activity events are passed on to the
 * download-status, notice and usage coordinators, and the keep-screen-on preference is applied on
 * each resume.
 */
package dk.alrino.cachedb;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class CacheDbApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate; instance() throws until then.
     */
    private static CacheDbApplication instance;
    private final AppLanguage.BackgroundResources languageResources = new AppLanguage.BackgroundResources();
    private DownloadStatusCoordinator downloadStatus;
    private AppNoticeCoordinator notices;
    private WeeklyUsageReporter usageReporter;
    private DatabaseReturnCheck databaseReturnCheck;
    /**
     * Number of activities started but not yet stopped. Its change from 0 to 1 marks a return to
     * the foreground.
     */
    private int startedActivities;
    private boolean databaseReturnPending;
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    /**
     * Held weakly, so an activity whose destroyed callback never arrives is not kept alive by this
     * set.
     */
    private final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<>());

    static CacheDbApplication instance() {
        if (instance == null) {
            throw AppError.state(R.string.error_application_has_not_started);
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLanguage.apply(this);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        // instance is assigned before the helpers are created and before lifecycle callbacks are
        // registered, so instance() already works when they run.
        instance = this;
        MapCatalog.ensurePresentAsync(this);
        DirectDatabase.cleanUnusedSearchIndexes(this);
        MarkingPreferences.migrateDefaultColors(this);
        downloadStatus = new DownloadStatusCoordinator(this);
        notices = new AppNoticeCoordinator(this);
        usageReporter = new WeeklyUsageReporter(this);
        Handler main = new Handler(Looper.getMainLooper());
        // main::post is the callback handed to the check, so whatever the check passes to it runs
        // on the main looper.
        databaseReturnCheck = new DatabaseReturnCheck(this, DatabasePreparation.get(this), main::post);
        // Registered last, since the callbacks use the coordinators created above.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public Resources getResources() {
        return super.getResources();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLanguage.apply(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = new WeakReference<>(activity);
        // The flag is consumed on the first resume after a return, but the check is skipped when
        // that activity is a MainActivity.
        if (databaseReturnPending) {
            databaseReturnPending = false;
            if (!(activity instanceof MainActivity)) {
                checkDatabaseOnReturn();
            }
        }
        downloadStatus.attach(activity);
        notices.resumed(activity);
        // Read on every resume, so a changed preference takes effect at the next resume of any
        // activity.
        if (getSharedPreferences("cachedb", MODE_PRIVATE)
                .getBoolean("keep_screen_on", false)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void checkDatabaseOnReturn() {
        SharedPreferences prefs = getSharedPreferences("cachedb", MODE_PRIVATE);
        String selected = prefs.getString("last_source", null);
        // Without a previously selected source there is nothing to re-check.
        if (selected == null) {
            return;
        }
        Uri selectedUri = Uri.parse(selected);
        // URIs with the file scheme are wrapped directly; any other scheme goes through a
        // single-document URI.
        DocumentFile source = "file".equals(selectedUri.getScheme())
                ? DocumentFile.fromFile(new File(selectedUri.getPath()))
                : DocumentFile.fromSingleUri(this, selectedUri);
        if (source == null) {
            return;
        }
        String databasePath = null;
        // Prefers the database prepared by a MainActivity. When several exist, the last one in the
        // set's unspecified order wins.
        for (Activity activity : activities) {
            if (activity instanceof MainActivity) {
                MainActivity main = (MainActivity) activity;
                if (main.preparedDatabase() != null) {
                    databasePath = main.preparedDatabase().getAbsolutePath();
                }
            }
        }
        Activity current = resumedActivity.get();
        // Falls back to the resumed activity's "database" extra, then to the first activity that
        // carries one.
        if (databasePath == null && current != null && current.getIntent() != null) {
            databasePath = current.getIntent().getStringExtra("database");
        }
        if (databasePath == null) {
            for (Activity activity : activities) {
                if (activity.getIntent() != null) {
                    String candidate = activity.getIntent().getStringExtra("database");
                    if (candidate != null) {
                        databasePath = candidate;
                        break;
                    }
                }
            }
        }
        // Effectively final copy for the lambda below.
        String affectedDatabasePath = databasePath;
        databaseReturnCheck.check(prefs.getString("root_uri", null), source, result -> {
            // If another source was selected while the check ran, the result is discarded and the
            // check invalidated.
            if (!selected.equals(prefs.getString("last_source", null))) {
                databaseReturnCheck.invalidate();
                return;
            }
            // Loops over a snapshot, so activities created or destroyed during the callbacks do
            // not disturb the iteration. Finishing or destroyed activities are skipped.
            for (Activity activity : List.copyOf(activities)) {
                if (activity.isDestroyed() || activity.isFinishing()) {
                    continue;
                }
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).databasePreparedOnReturn(source, result);
                } else if (affectedDatabasePath != null && activity.getIntent() != null
                        && affectedDatabasePath.equals(activity.getIntent().getStringExtra("database"))) {
                    // The index extra is replaced only if it already held a string path, so an
                    // activity without an index does not gain one.
                    Object previousIndex = activity.getIntent().getExtras().get("index");
                    String oldSearchIndex = previousIndex instanceof String ? (String) previousIndex : null;
                    activity.getIntent().putExtra("database", result.database().getAbsolutePath());
                    if (oldSearchIndex != null) {
                        activity.getIntent().putExtra("index", result.searchIndex().getAbsolutePath());
                    }
                    if (activity instanceof MapActivity) {
                        MapActivity map = (MapActivity) activity;
                        // A map reloads only if the database was refreshed or its index path
                        // changed.
                        if (result.refreshed()
                                || !result.searchIndex().getAbsolutePath().equals(oldSearchIndex)) {
                            map.databasePreparedOnReturn();
                        }
                    }
                }
            }
        }, error -> {
            // A failure only logs and shows a toast; activities keep their current database.
            Log.w("DatabasePreparation", "Foreground database check failed", error);
            Toast.makeText(this, R.string.database_error, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {
        notices.detach(activity);
        downloadStatus.detach(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so only the first start after all activities
        // stopped begins a session and arms the return check.
        if (startedActivities++ == 0) {
            DatabasePreparation.get(this).beginSession();
            databaseReturnPending = true;
        }
        notices.started();
        usageReporter.started();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped so an unmatched stop cannot push the count below zero.
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0) {
            // Once no activity is started, the return check is invalidated.
            databaseReturnCheck.invalidate();
        }
        notices.stopped();
        usageReporter.stopped();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        notices.detach(activity);
        downloadStatus.detach(activity);
    }
}
