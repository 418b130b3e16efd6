/*
 * Shows a scrollable alert dialog whose window is sized to fit its content. show() forces every
 * row except one chosen wrapping view onto a single ellipsized line, wraps the rows in a
 * ScrollView and displays the dialog. It then measures the button, title and single-line rows with
 * naturalWidth() and resizes the window, so the excluded view wraps within the width the others
 * set.
 */
package dk.alrino.cachedb;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

final class LegendDialog {
    private LegendDialog() { }

    static AlertDialog show(Activity activity, int titleRes, LinearLayout content, View wrappedText) {
        // singleLine recurses, so it also reaches TextViews nested inside row layouts; only
        // wrappedText keeps its multi-line wrapping.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) != wrappedText) {
                singleLine(content.getChildAt(i));
            }
        }
        // Clearing the last row's bottom margin and the content's bottom padding leaves no extra
        // gap above the button bar; an empty layout gives last = -1 and skips this step.
        int last = content.getChildCount() - 1;
        if (last >= 0) {
            ViewGroup.LayoutParams params = content.getChildAt(last).getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).bottomMargin = 0;
            }
        }
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), 0);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog dialog = new AppDialogBuilder(activity).setTitle(titleRes)
                .setView(scroll).setPositiveButton(R.string.ok, null).show();

        // Size the dialog to the widest single-line row, title or button.
        TextView titleView = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // Measuring happens after show() because the button and title view are looked up in the
        // shown dialog; content padding is added to every candidate because the rows sit inside
        // it.
        int width = naturalWidth(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
                + content.getPaddingLeft() + content.getPaddingRight();
        if (titleView != null) {
            width = Math.max(width, naturalWidth(titleView)
                    + content.getPaddingLeft() + content.getPaddingRight());
        }
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child != wrappedText) {
                width = Math.max(width, naturalWidth(child)
                        + content.getPaddingLeft() + content.getPaddingRight());
            }
        }

        // The window background's padding is the space it draws around the content, so it is added
        // to the content width; with no background, chrome stays zero.
        Rect chrome = new Rect();
        if (dialog.getWindow().getDecorView().getBackground() != null) {
            dialog.getWindow().getDecorView().getBackground().getPadding(chrome);
        }
        int windowWidth = activity.getWindow().getDecorView().getWidth();
        // Before the activity is laid out its decor width is 0, so the display width is used; the
        // 24dp margin keeps the dialog off the edges and max(1, …) keeps the width positive.
        if (windowWidth <= 0) windowWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int maxWidth = Math.max(1, windowWidth - UiTheme.dp(activity, 24));
        dialog.getWindow().setLayout(Math.min(maxWidth,
                width + chrome.left + chrome.right), ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private static void singleLine(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                singleLine(g.getChildAt(i));
            }
        }
    }

    /**
     * Returns the width the view wants with no constraint. A horizontal LinearLayout is summed
     * child by child: fixed widths are taken as set, other children are measured recursively, and
     * margins and padding are added. Example: padding 8+8, a fixed 24 icon with margins 4+4 and a
     * label measuring 100 give 16+24+8+100 = 148.
     */
    private static int naturalWidth(View v) {
        if (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL) {
            int w = v.getPaddingLeft() + v.getPaddingRight();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                ViewGroup.LayoutParams p = c.getLayoutParams();
                w += p != null && p.width > 0 ? p.width : naturalWidth(c);
                if (p instanceof ViewGroup.MarginLayoutParams) {
                    w += ((ViewGroup.MarginLayoutParams) p).leftMargin
                            + ((ViewGroup.MarginLayoutParams) p).rightMargin;
                }
            }
            return w;
        }
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return v.getMeasuredWidth();
    }
}
