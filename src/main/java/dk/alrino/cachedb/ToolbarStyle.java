/*
 * Colours a MaterialToolbar with the app's primary and on-primary colours and removes its content
 * insets, apart from a 12 dp start inset. It then narrows the buttons in its action menu to a
 * fixed width with small side padding. The narrowing is posted to the toolbar's queue, so it runs
 * after apply returns and sees the menu views present at that later time rather than at call time.
 * compactActions is package-visible and can be run again after a menu changes.
 */
package dk.alrino.cachedb;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.MaterialToolbar;

final class ToolbarStyle {

    private static final int ACTION_WIDTH_DP = 40;
    private static final int ACTION_HORIZONTAL_PADDING_DP = 4;

    static void apply(Activity activity, MaterialToolbar toolbar) {
        toolbar.setBackgroundColor(activity.getColor(R.color.primary));
        toolbar.setTitleTextColor(activity.getColor(R.color.app_on_primary));
        toolbar.setSubtitleTextColor(activity.getColor(R.color.app_on_primary));
        toolbar.setNavigationIconTint(activity.getColor(R.color.app_on_primary));

        Drawable overflow = toolbar.getOverflowIcon();
        if (overflow != null) {
            // mutate gives this toolbar its own drawable state, so the tint does not spread to
            // other users of the same icon resource.
            overflow = DrawableCompat.wrap(overflow).mutate();
            DrawableCompat.setTint(
                    overflow,
                    activity.getColor(R.color.app_on_primary)
            );
            toolbar.setOverflowIcon(overflow);
        }

        toolbar.setContentInsetsRelative(dp(activity, 12), 0);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setContentInsetEndWithActions(0);
        toolbar.setTitleMarginStart(0);
        // Runs later on the UI thread, not now, so the ActionMenuView children can be found then.
        toolbar.post(() -> compactActions(activity, toolbar));
    }

    static void compactActions(Activity activity, MaterialToolbar toolbar) {
        int actionWidth = dp(activity, ACTION_WIDTH_DP);
        int horizontalPadding = dp(activity, ACTION_HORIZONTAL_PADDING_DP);
        // Only ActionMenuView children are touched; the title, navigation and other views keep
        // their size.
        for (int index = 0; index < toolbar.getChildCount(); index++) {
            View child = toolbar.getChildAt(index);
            if (!(child instanceof ActionMenuView)) {
                continue;
            }
            ActionMenuView menu = (ActionMenuView) child;
            for (int itemIndex = 0; itemIndex < menu.getChildCount(); itemIndex++) {
                View action = menu.getChildAt(itemIndex);
                action.setMinimumWidth(actionWidth);
                // Padding and layout params are written only when they differ, so repeated calls
                // do not trigger needless relayouts.
                if (action.getPaddingLeft() != horizontalPadding
                        || action.getPaddingRight() != horizontalPadding) {
                    action.setPadding(
                            horizontalPadding,
                            action.getPaddingTop(),
                            horizontalPadding,
                            action.getPaddingBottom()
                    );
                }

                ViewGroup.LayoutParams params = action.getLayoutParams();
                // Items without layout params keep their width and get only the minimum width and
                // padding.
                if (params != null && params.width != actionWidth) {
                    params.width = actionWidth;
                    action.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.75 the 40 dp width becomes
     * 110 px and the 4 dp padding becomes 11 px.
     */
    private static int dp(Activity activity, int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private ToolbarStyle() {
    }
}
