/*
 * Downloads a small text file over HTTPS, splits it into notice blocks and decides from
 * acknowledgement times kept in SharedPreferences whether each notice should appear. fetch reads
 * at most 64 KiB and passes the text, together with the app's versionName, to parseAll. parseAll
 * cuts the text at blank lines that are followed by a header, and parseBlock turns each block into
 * a Notice, dropping blocks whose version ceiling is below the installed version. Each Notice
 * carries a SHA-256 identity of its block and of the same block with one or two trailing newlines.
 * shouldShow looks up acknowledgements under any of these identities or under the shared
 * "ack_identity"/"ack_at" pair, and acknowledge writes both forms.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Fetches an optional editorial notice and enforces its repeat policy. */
final class NewsNotice {
    static final String URL = "https://notices.example/cachedb/push.txt";
    static final String PREFS = "cachedb_news";
    static final String HIDE = "hide_news";
    /**
     * A body larger than this is rejected as a whole, not truncated.
     */
    private static final int MAX_BYTES = 64 * 1024;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Returns all valid notices in file order, or an empty list if there are none. */
    static List<Notice> fetch(Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(URL).openConnection();
            // Every cache is bypassed so that an edited notice file reaches the app on the next
            // fetch.
            connection.setUseCaches(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("User-Agent", "CacheDB");
            // getURL is read after the response code, so the protocol check applies to the address
            // the body came from.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || !"https".equalsIgnoreCase(connection.getURL().getProtocol())) return List.of();
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The running total is checked before writing, so a 60 KiB body followed by a
                    // further 8 KiB of reads returns an empty list.
                    if (output.size() + read > MAX_BYTES) return List.of();
                    output.write(buffer, 0, read);
                }
                // A null versionName makes compareVersions return Integer.MIN_VALUE, which drops
                // every block.
                String version = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
                return parseAll(output.toString(StandardCharsets.UTF_8), version);
            }
        } catch (Exception ignored) {
            return List.of();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Returns the first valid notice, or {@code null} if none is well-formed and within its maximum app version. */
    static Notice parse(String raw, String appVersion) {
        List<Notice> notices = parseAll(raw, appVersion);
        return notices.isEmpty() ? null : notices.get(0);
    }

    /** Parses concatenated notices, each starting with a maximum-version line. Invalid blocks are skipped. */
    static List<Notice> parseAll(String raw, String appVersion) {
        if (raw == null || raw.isBlank()) return List.of();
        String normalized = raw.replace("\r\n", "\n").replace('\r', '\n');
        // A leading byte-order mark would otherwise become part of the first version line and make
        // it unparsable.
        if (normalized.startsWith("\uFEFF")) normalized = normalized.substring(1);
        List<Notice> notices = new ArrayList<>();
        // Identical blocks hash to the same identity; only the first is kept.
        Set<String> identities = new HashSet<>();
        int start = 0;
        // A split needs "\n\n" plus a header, so blank lines inside a message stay in it; for
        // example, "1.2\nGentag: Ja\nHi\n\n2.0\nGentag: Nej\nBye" splits into two blocks before
        // "2.0".
        for (int i = 0; i + 1 < normalized.length(); i++) {
            if (normalized.charAt(i) == '\n' && normalized.charAt(i + 1) == '\n'
                    && headerFollows(normalized, i + 2)) {
                String block = normalized.substring(start, i);
                Notice notice = parseBlock(block, appVersion);
                if (notice != null && identities.add(notice.identity())) notices.add(notice);
                start = i + 2;
                // The loop's i++ resumes scanning exactly at the new block start.
                i = start - 1;
            }
        }
        // The tail from the last split always runs, so text without any split is parsed as a
        // single block.
        Notice notice = parseBlock(normalized.substring(start), appVersion);
        if (notice != null && identities.add(notice.identity())) notices.add(notice);
        return notices;
    }

    private static boolean headerFollows(String text, int start) {
        int maximumEnd = text.indexOf('\n', start);
        int end = maximumEnd < 0 ? -1 : text.indexOf('\n', maximumEnd + 1);
        // Rejects an empty or missing first line, a first line over 32 characters, or a second
        // line with no newline after it. The prefix test is looser than parseBlock's, so a split
        // block can still be rejected later.
        if (maximumEnd <= start || end < 0 || maximumEnd - start > 32) return false;
        String repeatLine = text.substring(maximumEnd + 1, end).trim();
        return repeatLine.regionMatches(true, 0, "Gentag:", 0, 7);
    }

    private static Notice parseBlock(String normalized, String appVersion) {
        int firstLineEnd = normalized.indexOf('\n');
        int secondLineEnd = firstLineEnd < 0 ? -1 : normalized.indexOf('\n', firstLineEnd + 1);
        // firstLineEnd of 0 means an empty version line, and -1 means there is no newline. A
        // missing second newline means there is no message.
        if (firstLineEnd <= 0 || secondLineEnd < 0) return null;
        String maximumVersion = normalized.substring(0, firstLineEnd).trim();
        String repeatLine = normalized.substring(firstLineEnd + 1, secondLineEnd).trim();
        String message = normalized.substring(secondLineEnd + 1);
        // The repeat line must read exactly "Gentag: Ja" or "Gentag: Nej", in any case and with
        // one space.
        if (message.isBlank() || !repeatLine.matches("(?i)Gentag: (Ja|Nej)")) return null;
        int comparison = compareVersions(appVersion, maximumVersion);
        // Integer.MIN_VALUE marks an unparsable version, and a positive result means the app is
        // newer than the ceiling. For example, app "2.1" against "2.0" is dropped, while "2.0"
        // against "2.0.0" compares equal and is kept.
        if (comparison == Integer.MIN_VALUE || comparison > 0) return null;
        // The identity hashes the whole normalized block, so CRLF and LF copies of a notice share
        // it. The list holds hashes of the block with one and two newlines appended.
        return new Notice(message, repeatLine.toLowerCase(Locale.ROOT).endsWith("ja"),
                hash(normalized), List.of(hash(normalized + "\n"), hash(normalized + "\n\n")));
    }

    /** A new message is always shown; a repeating notice may be shown again after 24 hours. */
    static boolean shouldShow(Notice notice, String lastIdentity, long lastShown, long now) {
        if (notice == null) return false;
        // An empty or absent last identity also differs, so an unacknowledged notice is shown.
        if (!notice.identity().equals(lastIdentity)) return true;
        // Once acknowledged, a non-repeating notice is never shown again. A repeating one with
        // lastShown 1000 is shown again from now = 1000 + 86,400,000.
        return notice.repeat() && lastShown > 0 && now - lastShown >= DAY_MS;
    }

    /** Also honours acknowledgements stored under earlier line-ending variants or the legacy keys. */
    static boolean shouldShow(Notice notice, SharedPreferences preferences, long now) {
        // Lookup order: this identity's own key, then the keys of its trailing-newline variants,
        // then the single legacy pair. The notice must be non-null here.
        String key = "ack_" + notice.identity();
        if (preferences.contains(key))
            return shouldShow(notice, notice.identity(), preferences.getLong(key, 0), now);
        for (String identity : notice.earlierLineEndings()) {
            String earlierKey = "ack_" + identity;
            if (preferences.contains(earlierKey))
                return shouldShow(notice, notice.identity(), preferences.getLong(earlierKey, 0), now);
        }
        String legacyIdentity = preferences.getString("ack_identity", "");
        // A legacy identity that hashes one of this notice's variants counts as this notice.
        if (notice.earlierLineEndings().contains(legacyIdentity)) legacyIdentity = notice.identity();
        return shouldShow(notice, legacyIdentity,
                preferences.getLong("ack_at", 0), now);
    }

    /** Stores this message, its display time and the current parser's canonical identity. */
    static void acknowledge(Notice notice, SharedPreferences preferences, long now) {
        // The legacy pair always holds only the most recently acknowledged notice. apply writes
        // asynchronously.
        preferences.edit().putLong("ack_" + notice.identity(), now)
                .putString("ack_identity", notice.identity())
                .putLong("ack_at", now).apply();
    }

    /** Compares two to four numeric dot-separated components; anything else is undefined. */
    static int compareVersions(String installed, String maximum) {
        // Both strings need two to four numeric components; the result is Integer.compare's sign,
        // or Integer.MIN_VALUE when invalid.
        if (installed == null || maximum == null
                || !installed.matches("\\d+(\\.\\d+){1,3}") || !maximum.matches("\\d+(\\.\\d+){1,3}"))
            return Integer.MIN_VALUE;
        String[] actual = installed.split("\\.");
        String[] allowed = maximum.split("\\.");
        try {
            // Missing components count as 0, so "1.2" equals "1.2.0".
            for (int i = 0; i < Math.max(actual.length, allowed.length); i++) {
                int current = i < actual.length ? Integer.parseInt(actual[i]) : 0;
                int ceiling = i < allowed.length ? Integer.parseInt(allowed[i]) : 0;
                if (current != ceiling) return Integer.compare(current, ceiling);
            }
            return 0;
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static String hash(String value) {
        try {
            // Produces 64 lowercase hex characters.
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return result.toString();
        } catch (Exception e) { return ""; }
    }

    private NewsNotice() {}

    record Notice(String message, boolean repeat, String identity,
                  List<String> earlierLineEndings) {}
}
