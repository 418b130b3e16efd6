package dk.alrino.cachedb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the app's own notices as dialogs on the resumed screen, one at a time: editorial news,
 * then weekly map updates, then the coffee reminder. The checks run on one background thread each
 * time the app comes to the foreground; results and dialogs are handled on the main thread.
 */
final class AppNoticeCoordinator {
    /** Queue entry for the coffee reminder, which carries no data of its own. */
    private static final Object COFFEE = new Object();
    private final Context app;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Notices found due and not yet answered, in display order. */
    private final ArrayDeque<Object> due = new ArrayDeque<>();
    /** Weak, so a screen that was not detached is not kept alive. */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private AlertDialog dialog;
    private Object shown;
    private int startedActivities;
    /** Bumped when the app leaves the foreground, so results of an older check are dropped. */
    private int session;

    AppNoticeCoordinator(Context context) {
        app = context.getApplicationContext();
    }

    void resumed(Activity next) {
        activity = new WeakReference<>(next);
        showNext();
    }

    void started() {
        // Called for every started activity; only the first one marks a return to the foreground.
        if (startedActivities++ > 0) return;
        int current = session;
        worker.execute(() -> check(current));
    }

    void stopped() {
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities > 0) return;
        // In the background nothing is shown; the next foreground check finds what is still due.
        session++;
        main.removeCallbacksAndMessages(null);
        due.clear();
        dismiss();
    }

    void detach(Activity gone) {
        if (activity.get() != gone) return;
        activity = new WeakReference<>(null);
        // An unanswered notice goes back to the front, so the next resumed screen shows it again. A
        // clicked button has already started dismissing, so isShowing() is false for an answer.
        if (shown != null && dialog != null && dialog.isShowing()) due.addFirst(shown);
        dismiss();
    }

    /** Runs on the worker thread; network and storage access stay off the main thread. */
    private void check(int current) {
        long now = System.currentTimeMillis();
        SharedPreferences news = app.getSharedPreferences(NewsNotice.PREFS, Context.MODE_PRIVATE);
        if (!news.getBoolean(NewsNotice.HIDE, false)) {
            for (NewsNotice.Notice notice : NewsNotice.fetch(app)) {
                if (NewsNotice.shouldShow(notice, news, now)) post(current, notice);
            }
        }
        try {
            // check() returns a pending batch, runs the weekly probe when it is due, or gives null.
            MapUpdateChecker.Batch batch = MapUpdateChecker.check(app, now);
            if (batch != null) post(current, batch);
        } catch (Exception ignored) {
            // A lost folder grant or storage error only skips this week's prompt.
        }
        SharedPreferences coffee = app.getSharedPreferences(CoffeeReminder.PREFS, Context.MODE_PRIVATE);
        // The first run only schedules the reminder three months ahead.
        CoffeeReminder.initialize(coffee, now);
        if (CoffeeReminder.due(coffee, now)) post(current, COFFEE);
    }

    private void post(int current, Object notice) {
        main.post(() -> {
            if (current != session) return;
            due.add(notice);
            showNext();
        });
    }

    private void showNext() {
        Activity host = activity.get();
        if (dialog != null || host == null || host.isFinishing() || host.isDestroyed() || due.isEmpty()) return;
        Object notice = due.poll();
        AppDialogBuilder builder = new AppDialogBuilder(host);
        if (notice instanceof NewsNotice.Notice news) news(builder, news);
        else if (notice instanceof MapUpdateChecker.Batch batch) maps(builder, host, batch);
        else coffee(builder, host);
        shown = notice;
        AlertDialog current = builder.show();
        dialog = current;
        // Dismiss listeners run later from a message, so only the dialog still shown moves on.
        current.setOnDismissListener(d -> {
            if (dialog != current) return;
            dialog = null;
            shown = null;
            showNext();
        });
    }

    private void dismiss() {
        AlertDialog current = dialog;
        dialog = null;
        shown = null;
        if (current != null) current.dismiss();
    }

    private void news(AppDialogBuilder builder, NewsNotice.Notice notice) {
        SharedPreferences prefs = app.getSharedPreferences(NewsNotice.PREFS, Context.MODE_PRIVATE);
        // Any answer, back included, counts as seen; a repeating notice may return after 24 hours.
        builder.setTitle(R.string.news).setMessage(notice.message())
                .setPositiveButton(R.string.ok, (d, w) -> NewsNotice.acknowledge(notice, prefs, System.currentTimeMillis()))
                .setNegativeButton(R.string.hide_news, (d, w) -> {
                    NewsNotice.acknowledge(notice, prefs, System.currentTimeMillis());
                    prefs.edit().putBoolean(NewsNotice.HIDE, true).apply();
                    due.removeIf(queued -> queued instanceof NewsNotice.Notice);
                })
                .setOnCancelListener(d -> NewsNotice.acknowledge(notice, prefs, System.currentTimeMillis()));
    }

    /** Also used by the settings' "update maps", which asks the same question at once. */
    static void maps(AppDialogBuilder builder, Activity host, MapUpdateChecker.Batch batch) {
        Context app = host.getApplicationContext();
        int count = batch.updates().size();
        String question = count == 1
                ? host.getString(R.string.map_update_question_one, batch.updates().get(0).displayName(host))
                : host.getString(R.string.map_update_question_many, count);
        builder.setTitle(R.string.new_map_versions).setMessage(question)
                .setPositiveButton(R.string.update_maps, (d, w) -> update(app, batch))
                .setNeutralButton(R.string.later, (d, w) -> MapUpdateChecker.later(app, System.currentTimeMillis()))
                // "No" declines exactly these remote versions; a newer one is offered again.
                .setNegativeButton(R.string.notice_no, (d, w) -> MapUpdateChecker.decline(app, batch))
                .setOnCancelListener(d -> MapUpdateChecker.later(app, System.currentTimeMillis()));
    }

    /**
     * Queues a replacing download per map. The expected URI and size make the service refuse a
     * file that changed since the check.
     */
    private static void update(Context app, MapUpdateChecker.Batch batch) {
        for (MapUpdateChecker.Update update : batch.updates()) {
            Intent intent = new Intent(app, MapDownloadService.class).setAction(MapDownloadService.ACTION_ENQUEUE)
                    .putExtra(MapDownloadService.EXTRA_NAME, update.name())
                    .putExtra(MapDownloadService.EXTRA_URL, update.url())
                    .putExtra(MapDownloadService.EXTRA_ROOT, batch.root())
                    .putExtra(MapDownloadService.EXTRA_REPLACE, true)
                    .putExtra(MapDownloadService.EXTRA_COUNTRY, update.country())
                    .putExtra(MapDownloadService.EXTRA_REGION, update.region())
                    .putExtra(MapDownloadService.EXTRA_EXPECTED_URI, update.uri())
                    .putExtra(MapDownloadService.EXTRA_EXPECTED_SIZE, update.localSize());
            try {
                ContextCompat.startForegroundService(app, intent);
            } catch (Exception e) {
                // The batch stays pending and is offered again on the next start.
                Toast.makeText(app, R.string.download_start_failed, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Postpones the prompt while the downloads run; installed updates are pruned meanwhile.
        MapUpdateChecker.accepted(app, System.currentTimeMillis());
    }

    private void coffee(AppDialogBuilder builder, Activity host) {
        SharedPreferences prefs = app.getSharedPreferences(CoffeeReminder.PREFS, Context.MODE_PRIVATE);
        builder.setTitle(R.string.coffee_reminder_title)
                .setPositiveButton(R.string.notice_yes, (d, w) -> {
                    CoffeeReminder.shown(prefs, System.currentTimeMillis());
                    // The browser pauses this screen, possibly before the dialog is dismissed, so
                    // the answered reminder must not be queued again by detach().
                    shown = null;
                    try {
                        host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CoffeeReminder.URL)));
                    } catch (ActivityNotFoundException ignored) {
                        // No browser installed: nothing to open.
                    }
                })
                .setNeutralButton(R.string.coffee_reminder_not_now, (d, w) -> CoffeeReminder.shown(prefs, System.currentTimeMillis()))
                .setNegativeButton(R.string.coffee_reminder_hide, (d, w) -> CoffeeReminder.hide(prefs))
                .setOnCancelListener(d -> CoffeeReminder.shown(prefs, System.currentTimeMillis()));
    }
}
