/*
 * Caches Mercator pixel positions and circle radii of a list's points at one map size; prepare
 * fills the cache, and point reads it and projects unseen points on the spot.
 */
package dk.alrino.cachedb;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Function;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;

final class MapPointProjectionCache {
    /**
     * Keyed by identity, so an equal LatLong in a different object misses and is projected again.
     */
    private final IdentityHashMap<LatLong, WorldPoint> points = new IdentityHashMap<>();
    private List<?> source;
    private long mapSize;

    <T> void prepare(List<T> values, long mapSize, Function<T, LatLong> position) {
        // Only a different list instance or map size triggers recomputation, so edits inside the
        // same list go unnoticed.
        if (source == values && this.mapSize == mapSize) return;
        source = values;
        this.mapSize = mapSize;
        points.clear();
        for (T value : values) {
            LatLong point = position.apply(value);
            points.put(point, project(point));
        }
    }

    WorldPoint point(LatLong point) {
        WorldPoint projected = points.get(point);
        return projected != null ? projected : project(point);
    }

    private WorldPoint project(LatLong point) {
        return new WorldPoint(MercatorProjection.longitudeToPixelX(point.longitude, mapSize),
                MercatorProjection.latitudeToPixelY(point.latitude, mapSize),
                MapCircleRules.radiusPixels(point.latitude, mapSize));
    }

    record WorldPoint(double x, double y, double radiusPixels) {
    }
}
