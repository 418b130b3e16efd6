/*
 * Builds the header for a map cache menu: a bold title above a secondary hint line that stays
 * hidden until it is given non-blank text.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MapCacheMenuTitle extends LinearLayout {
    private final TextView hint;

    MapCacheMenuTitle(Context context, String title) {
        super(context);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        setPadding(Math.round(12 * density), Math.round(12 * density), Math.round(12 * density), 0);
        TextView name = new TextView(context);
        name.setText(title); name.setTextSize(20); name.setTypeface(null, android.graphics.Typeface.BOLD);
        name.setTextColor(context.getColor(R.color.app_on_surface)); addView(name);
        hint = new TextView(context); hint.setTextSize(15); hint.setTextColor(context.getColor(R.color.app_on_surface_secondary));
        hint.setPadding(0, Math.round(6 * density), 0, 0); hint.setVisibility(GONE); addView(hint);
    }

    /**
     * Null or blank text clears and hides the hint, and GONE takes no space so the header shrinks
     * back to the title; any other value is shown.
     */
    void hint(String value) {
        boolean visible = value != null && !value.isBlank(); hint.setText(visible ? value : ""); hint.setVisibility(visible ? VISIBLE : GONE);
    }
}
