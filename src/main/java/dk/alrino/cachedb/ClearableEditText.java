/*
 * Text field with the app's underline background and plain-text paste, which can be wrapped in a
 * Material TextInputLayout that offers a clear button. For this class, wrap stores the layout so
 * that later setVisibility and setEnabled calls also reach the layout and its end icon. A second
 * view registered through presentation also follows visibility. Until the field is wrapped, only
 * the field itself and any presentation view change.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ClearableEditText extends TextInputEditText {
    private TextInputLayout container;
    private View presentation;

    /**
     * Registers another view whose visibility mirrors this field's. Passing null stops the
     * mirroring.
     */
    void presentation(View presentation) {
        this.presentation = presentation;
    }

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        // Setting the background resets the padding, so the original values are restored afterwards.
        setBackgroundResource(R.drawable.text_input_background);
        setPadding(left, top, right, bottom);
        setSupportBackgroundTintList(
                ColorStateList.valueOf(context.getColor(R.color.app_input_underline)));
        PlainTextPaste.install(this);
    }

    // Wraps the field in a layout with a clear-text end icon and a 48 dp minimum height.
    static TextInputLayout wrap(EditText input) {
        TextInputLayout layout = new TextInputLayout(input.getContext());
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        layout.setHintEnabled(false);
        ColorStateList cursorColor = ColorStateList.valueOf(input.getContext().getColor(R.color.app_on_surface));
        layout.setCursorColor(cursorColor);
        layout.setCursorErrorColor(cursorColor);
        layout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        layout.setEndIconContentDescription(R.string.clear_input);
        // 48 dp is converted with the screen density, for example 144 px at density 3. The field
        // keeps a larger minimum if it already has one.
        int touchTarget = Math.round(48 * input.getResources().getDisplayMetrics().density);
        input.setMinimumHeight(Math.max(touchTarget, input.getMinimumHeight()));
        layout.setMinimumHeight(touchTarget);
        // The layout takes the field's current visibility, so a field hidden before wrapping stays
        // hidden together with its wrapper.
        layout.setVisibility(input.getVisibility());
        layout.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only this class remembers its wrapper. A plain EditText is wrapped, but its later
        // visibility or enabled changes do not reach the layout.
        if (input instanceof ClearableEditText clearable) {
            clearable.container = layout;
        }
        return layout;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (container != null) {
            container.setVisibility(visibility);
        }
        if (presentation != null) {
            presentation.setVisibility(visibility);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (container != null) {
            // The clear icon follows the field's enabled state.
            container.findViewById(com.google.android.material.R.id.text_input_end_icon).setEnabled(enabled);
        }
    }
}
