/*
 * Immutable record holding everything the app keeps for one cache: code and name, coordinates,
 * flags and counters. withUserFlag rebuilds the record with every value copied and only userFlag
 * replaced, so adding a component also means adding it to that constructor call in the same
 * position.
 */
package dk.alrino.cachedb;

public record CacheItem(
        String code, String name, String type, String container,
        double difficulty, double terrain,
        double latitude, double longitude,
        String owner, String description, String hint, boolean found,
        boolean archived, boolean disabled, boolean corrected, boolean userFlag, int favoritePoints,
        double originalLatitude, double originalLongitude,
        String placedBy, String placedDate, String state, String county,
        boolean dnf, boolean ftf,
        boolean premium,
        boolean owned, boolean hasTravelBug,
        int customMarkingRule) {
    CacheItem withUserFlag(boolean value) {
        return new CacheItem(code, name, type, container, difficulty, terrain, latitude, longitude,
                owner, description, hint, found, archived, disabled, corrected, value,
                favoritePoints, originalLatitude, originalLongitude, placedBy, placedDate, state,
                county, dnf, ftf, premium, owned, hasTravelBug, customMarkingRule);
    }
}
