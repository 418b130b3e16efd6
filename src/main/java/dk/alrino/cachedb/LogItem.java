/*
 * Holds one log's fields; a negative id marks a log stored only locally.
 */
package dk.alrino.cachedb;

public record LogItem(
        long id,
        String parent,
        String cacheName,
        String type,
        String by,
        String date,
        String time,
        String text) {
    public boolean local() { return id < 0; }
}
