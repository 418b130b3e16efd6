package dk.alrino.cachedb;

import android.app.DatePickerDialog;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * Turns a date field into a date picker: a tap opens the picker at the field's date (today if the
 * field holds none) and the chosen day is written back as yyyy-MM-dd, the form the callers parse.
 */
final class DatePickerSupport {

    static void attach(EditText field) {
        // Not focusable, so the first tap opens the picker instead of the keyboard.
        field.setFocusable(false);
        field.setOnClickListener(view -> {
            LocalDate shown;
            try {
                shown = LocalDate.parse(field.getText().toString().trim());
            } catch (DateTimeParseException notADate) {
                shown = LocalDate.now();
            }
            // DatePickerDialog counts months from 0.
            new DatePickerDialog(field.getContext(), R.style.Theme_CacheDB_DatePicker,
                    (picker, year, month, day) -> {
                        field.setText(LocalDate.of(year, month + 1, day).toString());
                        // A valid date replaces whatever "invalid date" error the field showed.
                        field.setError(null);
                    },
                    shown.getYear(), shown.getMonthValue() - 1, shown.getDayOfMonth()).show();
        });
    }

    private DatePickerSupport() {
    }
}
