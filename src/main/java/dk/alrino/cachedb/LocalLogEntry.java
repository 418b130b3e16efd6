/*
 * Pairs a log with its database; key() joins path and id.
 */
package dk.alrino.cachedb;

import java.io.File;

public record LocalLogEntry(File database, LogItem log) {
    public String key() { return database.getAbsolutePath() + "|" + log.id(); }
}
