/*
 * Shows a download status bar at the bottom of the current activity, fed by broadcasts from
 * MapDownloadService. The constructor registers a non-exported receiver on the application context
 * that passes each update to render(). attach() switches to a new activity: it detaches the old
 * one, reuses a bar found by tag or builds one, then draws the service's current snapshot.
 * render() does nothing while no bar is held and hides the bar when no download is active. The
 * activity is held weakly, but the views are held strongly until detach().
 */
package dk.alrino.cachedb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.ref.WeakReference;

final class DownloadStatusCoordinator {
    /**
     * Marks the bar so attaching again to a content root that already has one reuses it instead of
     * adding a second.
     */
    private static final int TAG = 0x4753414B;
    /**
     * The receiver is registered on the application context, so it does not hold any activity.
     */
    private final Context app;
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private LinearLayout bar;
    private TextView text;
    private ProgressBar progress;

    DownloadStatusCoordinator(Context context) {
        app = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(MapDownloadService.ACTION_STATUS);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ignored, Intent update) { render(update); }
        };
        ContextCompat.registerReceiver(app, receiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    void attach(Activity next) {
        Activity previous = activity.get();
        // Attaching the same activity again only refreshes the display.
        if (previous == next) {
            render(MapDownloadService.snapshot());
            return;
        }
        detach(previous);
        activity = new WeakReference<>(next);
        // This activity gets no bar; the view fields stay null after detach, so render() does
        // nothing there.
        if (next instanceof MapDownloadActivity) return;
        ViewGroup content = next.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout root)) return;
        View existing = root.findViewWithTag(TAG);
        if (existing instanceof LinearLayout status) {
            bar = status;
            // Reuse depends on the child order built below: the text at index 0, the progress bar
            // at index 1.
            text = (TextView) status.getChildAt(0);
            progress = (ProgressBar) status.getChildAt(1);
        } else {
            bar = new LinearLayout(next);
            bar.setTag(TAG);
            bar.setOrientation(LinearLayout.VERTICAL);
            bar.setBackgroundColor(next.getColor(R.color.app_surface_variant));
            bar.setElevation(dp(next, 8));
            text = new TextView(next);
            text.setTextColor(next.getColor(R.color.app_on_surface));
            text.setTextSize(14);
            text.setPadding(dp(next, 16), dp(next, 8), dp(next, 16), dp(next, 4));
            bar.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progress = new ProgressBar(next, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(next, 5));
            params.setMargins(dp(next, 16), 0, dp(next, 16), dp(next, 8));
            bar.addView(progress, params);
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            root.addView(bar, barParams);
            // Sets the bottom margin to the system bar inset (e.g. a 48 px navigation bar gives a
            // 48 px margin) and calls setLayoutParams only when the value changes.
            ViewCompat.setOnApplyWindowInsetsListener(bar, (view, insets) -> {
                Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.LayoutParams layout = view.getLayoutParams();
                if (layout instanceof FrameLayout.LayoutParams barLayout
                        && barLayout.bottomMargin != system.bottom) {
                    barLayout.bottomMargin = system.bottom;
                    view.setLayoutParams(barLayout);
                }
                return insets;
            });
            ViewCompat.requestApplyInsets(bar);
        }
        render(MapDownloadService.snapshot());
    }

    void detach(Activity leaving) {
        Activity current = activity.get();
        // A late detach from an earlier activity does not clear the bar of the one attached after
        // it.
        if (leaving == null || current != leaving) return;
        activity.clear();
        bar = null; text = null; progress = null;
    }

    private void render(Intent update) {
        // A missing percent extra becomes -1, which render() shows as an indeterminate bar.
        render(new MapDownloadService.Snapshot(
                update.getBooleanExtra(MapDownloadService.EXTRA_ACTIVE, false),
                update.getStringExtra(MapDownloadService.EXTRA_STATUS),
                update.getIntExtra(MapDownloadService.EXTRA_PERCENT, -1),
                update.getIntExtra(MapDownloadService.EXTRA_QUEUE, 0)));
    }

    private void render(MapDownloadService.Snapshot state) {
        if (bar == null) return;
        if (!state.active()) { bar.setVisibility(View.GONE); return; }
        bar.setVisibility(View.VISIBLE);
        // The queue suffix appears only when downloads are waiting; an empty or blank status shows
        // the generic in-progress text.
        String queue = state.queued() > 0
                ? text.getContext().getString(R.string.download_queue_suffix, state.queued()) : "";
        String message = state.status() == null || state.status().isBlank()
                ? text.getContext().getString(R.string.download_in_progress) : state.status();
        text.setText(message + queue);
        if (state.percent() >= 0) {
            progress.setIndeterminate(false);
            progress.setProgress(state.percent());
        } else {
            progress.setIndeterminate(true);
        }
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels, e.g. 8 dp at density 2.75 gives 22 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
