/*
 * Immutable waypoint data: code, name, type, position, user-created flag and comment.
 */
package dk.alrino.cachedb;

public record WaypointItem(
        String code,
        String name,
        String type,
        double latitude,
        double longitude,
        boolean userCreated,
        String comment) {}
