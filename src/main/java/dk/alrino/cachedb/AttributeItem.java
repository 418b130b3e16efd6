/*
 * Pairs an attribute id with a flag saying whether it is included.
 */
package dk.alrino.cachedb;

public record AttributeItem(int id, boolean included) {
}
