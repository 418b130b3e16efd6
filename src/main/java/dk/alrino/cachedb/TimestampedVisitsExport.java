/*
 * Writes log items to a new text file whose name carries a stamp with one-second resolution. Each
 * stamp is made strictly later than the one the previous call stored in private shared
 * preferences, so two exports in the same second, or after the clock moves back, still get
 * different names. The stamp is committed before the file is opened. CREATE_NEW refuses an
 * existing file, and a file that was created but not fully written is deleted. Both overloads are
 * synchronized on the class, so the read, advance and store of the stamp are not interleaved
 * within one process.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;

final class TimestampedVisitsExport {

    private static final String PREFERENCES = "timestamped_visits_export";
    private static final String LAST_STAMP = "last_stamp";
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyMMddHHmmss", Locale.ROOT);

    static synchronized File write(
            Context context,
            File outputDirectory,
            List<LogItem> logs
    ) throws IOException {
        // Uses the device clock in its default zone; the other overload takes a Clock so the time
        // can be fixed.
        return write(context, outputDirectory, logs, Clock.systemDefaultZone());
    }

    static synchronized File write(
            Context context,
            File outputDirectory,
            List<LogItem> logs,
            Clock clock
    ) throws IOException {
        if (logs.isEmpty()) {
            throw new IllegalArgumentException();
        }

        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES,
                Context.MODE_PRIVATE
        );
        // The pattern has no sub-second field, so nanos are dropped to keep the comparison with
        // the parsed stored value exact.
        LocalDateTime now = LocalDateTime.now(clock).withNano(0);
        String previous = prefs.getString(LAST_STAMP, "");
        if (previous != null && !previous.isEmpty()) {
            try {
                LocalDateTime last = LocalDateTime.parse(previous, STAMP);
                // If now is equal to or earlier than the stored second, the stored second plus one
                // is used. For example, three calls in one second get the stored second plus 1, 2
                // and 3.
                if (!now.isAfter(last)) {
                    now = last.plusSeconds(1);
                }
            } catch (DateTimeParseException e) {
                throw new IOException(e);
            }
        }
        String stamp = STAMP.format(now);
        // commit writes synchronously and returns false on failure. The stamp is used up even if
        // the file write later fails.
        if (!prefs.edit().putString(LAST_STAMP, stamp).commit()) {
            throw new IOException();
        }
        File file = new File(outputDirectory, "geocaching_visits_" + stamp + ".txt");
        boolean created = false;
        boolean complete = false;
        try {
            try (OutputStream out = Files.newOutputStream(
                    file.toPath(),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE)) {
                created = true;
                GsakWriter.exportVisits(out, logs);
            }
            complete = true;
            return file;
        } finally {
            // The file is removed only if this call created it, so a file that CREATE_NEW rejected
            // is left alone.
            if (created && !complete) {
                Files.deleteIfExists(file.toPath());
            }
        }
    }

    private TimestampedVisitsExport() {}
}
