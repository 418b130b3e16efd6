/*
 * Strips styling from text entering an EditText through one shared InputFilter. install appends
 * that filter to a field once. The filter passes unstyled input unchanged and otherwise returns a
 * copy without CharacterStyle or ParagraphStyle spans.
 */
package dk.alrino.cachedb;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;
import android.widget.EditText;

import java.util.Arrays;

/**
 * Keeps text fields plain: formatted input is accepted only after all character and paragraph
 * styling has been removed.
 */
final class PlainTextPaste {

    /**
     * Under the InputFilter contract, null accepts source[start, end) unchanged and any returned
     * text replaces it.
     */
    private static final InputFilter FILTER = (source, start, end, dest, destStart, destEnd) -> {
        // A plain String carries no spans, so there is nothing to strip.
        if (!(source instanceof Spanned)) return null;
        Spanned spanned = (Spanned) source;
        if (spanned.getSpans(start, end, CharacterStyle.class).length == 0
                && spanned.getSpans(start, end, ParagraphStyle.class).length == 0) {
            return null;
        }
        // The spans are removed from a copy, so the caller's source is left unchanged. Spans of
        // other kinds survive.
        SpannableString plain = new SpannableString(source.subSequence(start, end));
        for (CharacterStyle style : plain.getSpans(0, plain.length(), CharacterStyle.class)) {
            plain.removeSpan(style);
        }
        for (ParagraphStyle style : plain.getSpans(0, plain.length(), ParagraphStyle.class)) {
            plain.removeSpan(style);
        }
        return plain;
    };

    static void install(EditText field) {
        InputFilter[] current = field.getFilters();
        for (InputFilter filter : current) {
            // Reference comparison with the single static instance keeps repeated install calls
            // from stacking the filter.
            if (filter == FILTER) return;
        }
        // The filter goes last, after any filters the field already had.
        InputFilter[] updated = Arrays.copyOf(current, current.length + 1);
        updated[current.length] = FILTER;
        field.setFilters(updated);
    }

    private PlainTextPaste() {}
}
