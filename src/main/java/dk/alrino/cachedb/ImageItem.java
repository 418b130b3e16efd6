/*
 * Immutable value bundling an image's name, description and URL string.
 */
package dk.alrino.cachedb;

public record ImageItem(String name, String description, String url) {
}
