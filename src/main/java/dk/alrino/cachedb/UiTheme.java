/*
 * Static helpers that build dialog content. They convert dp to pixels, create a padded vertical
 * container, wrap content in a ScrollView, group an EditText under a bold label taken from its
 * hint, and shrink and dim every line after the first in a TextView. field and secondaryLine read
 * the app colours from the context, so they need a context whose resources define them.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class UiTheme {

    static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example, 12 dp at density 1.5 gives 18 px.
        return Math.round(value * density);
    }

    static LinearLayout dialogFields(Context context) {
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.setPadding(
                dp(context, 12),
                dp(context, 12),
                dp(context, 12),
                dp(context, 12)
        );
        return fields;
    }

    static View scroll(View content) {
        // A ScrollView is returned unchanged rather than nested in another.
        if (content instanceof ScrollView) {
            return content;
        }
        ScrollView scroll = new ScrollView(content.getContext());
        // addView throws if content already has a parent, so pass a view that is not yet attached.
        scroll.addView(content);
        return scroll;
    }

    static LinearLayout field(EditText field) {
        Context context = field.getContext();
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);

        CharSequence hint = field.getHint();
        // A missing or empty hint gives no label, only the field.
        if (hint != null && hint.length() > 0) {
            TextView label = new TextView(context);
            label.setText(hint);
            label.setTextSize(16);
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(context.getColor(R.color.app_on_surface));
            // setLabelFor needs a real id, so one is generated when the field has none.
            if (field.getId() == View.NO_ID) {
                field.setId(View.generateViewId());
            }
            label.setLabelFor(field.getId());
            label.setPadding(0, 0, 0, dp(context, 2));
            group.addView(label);
        }

        group.addView(ClearableEditText.wrap(field));
        group.setPadding(0, 0, 0, dp(context, 16));
        // The group starts with the field's visibility, so a hidden field does not leave its label
        // showing.
        group.setVisibility(field.getVisibility());
        if (field instanceof ClearableEditText) {
            ((ClearableEditText) field).presentation(group);
        }
        return group;
    }

    static void secondaryLine(TextView view) {
        CharSequence text = view.getText();
        // indexOf returns -1 when there is no newline, which makes this 0. A newline as the last
        // character makes it the text length. Both cases leave the text unchanged. For
        // "Name\nGC1", styling starts at 5 and ends at 8.
        int secondLineStart = text.toString().indexOf('\n') + 1;
        if (secondLineStart == 0 || secondLineStart == text.length()) {
            return;
        }

        // Copying into a SpannableString keeps any spans the text already had and adds the two new
        // ones over the second line onward.
        SpannableString styled = new SpannableString(text);
        styled.setSpan(
                new ForegroundColorSpan(
                        view.getContext().getColor(R.color.app_on_surface_secondary)
                ),
                secondLineStart,
                text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        styled.setSpan(
                new RelativeSizeSpan(0.875f),
                secondLineStart,
                text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        view.setText(styled);
    }

    private UiTheme() {
    }
}
