package dk.alrino.cachedb;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps an edge-to-edge screen's content clear of the status bar, navigation bar and display
 * cutout by padding its root view.
 */
final class SystemBarInsets {

    static void apply(View root) {
        // The padding the root already has is kept and the insets are added on top; a later
        // inset change starts again from these values.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            // Consumed, so views inside the root do not pad for the same bars again.
            return WindowInsetsCompat.CONSUMED;
        });
        // The window may have sent its insets before the listener existed.
        ViewCompat.requestApplyInsets(root);
    }

    private SystemBarInsets() {
    }
}
