/*
 * Corrects a measured distance to a target for the time elapsed since a GPS fix, assuming the
 * device kept moving at the fix's speed and bearing for at most 0.75 s; any fix or input outside
 * the accepted ranges returns the measured distance unchanged.
 */
package dk.alrino.cachedb;

import android.location.Location;
import android.location.LocationManager;

final class MapDistanceEstimate {
  private static final long MAX_EXTRAPOLATION_NANOS = 750_000_000; // 0.75 seconds.

  static float estimate(
      Location fix, float measuredMeters, float bearingToTarget, long nowElapsedNanos) {
    if (fix == null
        || !LocationManager.GPS_PROVIDER.equals(fix.getProvider())
        || !fix.hasAccuracy() || fix.getAccuracy() > 25 || !fix.hasSpeed()
        || !fix.hasBearing() || !Float.isFinite(measuredMeters)
        || !Float.isFinite(bearingToTarget)) return measuredMeters;

    float speed = fix.getSpeed();
    if (speed < 1.5f || speed > 20f || !Float.isFinite(speed)) return measuredMeters;
    if (fix.hasSpeedAccuracy() && fix.getSpeedAccuracyMetersPerSecond() > 3) return measuredMeters;

    // A negative latency means the fix is dated after now, so no extrapolation is done.
    long latencyNanos = nowElapsedNanos - fix.getElapsedRealtimeNanos();
    if (latencyNanos < 0) return measuredMeters;
    latencyNanos = Math.min(latencyNanos, MAX_EXTRAPOLATION_NANOS);

    // Project the distance travelled since the fix onto the direction of the target.
    double relative = Math.toRadians(bearingToTarget - fix.getBearing());
    // Only the component toward the target counts: for 4 m/s over 0.5 s the device moves 2 m, so
    // 50 m becomes 48 m at 0 degrees, stays 50 m at 90 degrees and becomes 52 m at 180 degrees.
    double towardTarget = Math.cos(relative);
    double travelledMeters = speed * latencyNanos / 1_000_000_000.0;
    // Clamped at 0 so overshooting the target never gives a negative distance.
    return (float) Math.max(0, measuredMeters - travelledMeters * towardTarget);
  }

  private MapDistanceEstimate() { }
}
