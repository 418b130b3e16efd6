/*
 * Chooses between the travel course from recent, accurate GPS or fused fixes and a supplied
 * compass heading. location filters fixes and, when speed and bearing pass, records a normalized
 * course; heading and usesCourse then prefer that course until HOLD_NANOS (15 s) pass without a
 * newer accepted course.
 */
package dk.alrino.cachedb;

import android.location.Location;
import android.location.LocationManager;

final class MapHeadingSource {
  static final long HOLD_NANOS = 15_000_000_000L;
  private float course;
  private boolean courseActive;
  private long lastCourseNanos = Long.MIN_VALUE;
  private long lastFixNanos = Long.MIN_VALUE;

  void location(Location location, long nowNanos) {
    long fixNanos = location.getElapsedRealtimeNanos();
    long age = nowNanos - fixNanos;
    // Rejects fixes not newer than the last accepted one, dated in the future, or older than 10 s.
    if (fixNanos <= lastFixNanos || age < 0 || age > 10_000_000_000L) return;
    String provider = location.getProvider();
    if (!LocationManager.GPS_PROVIDER.equals(provider)
        && !LocationManager.FUSED_PROVIDER.equals(provider)) return;
    if (!location.hasAccuracy() || !Float.isFinite(location.getAccuracy())
        || location.getAccuracy() > 25 || location.getAccuracy() < 0) return;
    // Recorded before the speed and bearing checks, so a fix with good accuracy but no usable
    // course still blocks older or equal-time fixes.
    lastFixNanos = fixNanos;
    if (!location.hasSpeed() || !Float.isFinite(location.getSpeed()) || location.getSpeed() < 0)
        return;
    float speed = location.getSpeed();
    if (speed <= 0) return;
    if (!location.hasBearing() || !Float.isFinite(location.getBearing())) return;
    if (location.hasBearingAccuracy() && (!Float.isFinite(location.getBearingAccuracyDegrees())
        || location.getBearingAccuracyDegrees() > 25
        || location.getBearingAccuracyDegrees() < 0)) return;
    if (location.hasSpeedAccuracy() && (!Float.isFinite(location.getSpeedAccuracyMetersPerSecond())
        || location.getSpeedAccuracyMetersPerSecond() > 1
        || location.getSpeedAccuracyMetersPerSecond() < 0)) return;
    if (location.hasSpeedAccuracy()) {
      // Speed must exceed twice its uncertainty: with 0.5 m/s speed accuracy, 1.0 m/s is rejected
      // and 1.1 m/s accepted. Without speed accuracy, a bearing accuracy must be present instead.
      if (speed <= location.getSpeedAccuracyMetersPerSecond() * 2) return;
    } else if (!location.hasBearingAccuracy()) {
      return;
    }
    expire(nowNanos);
    courseActive = true;
    // Normalizes into [0, 360): a bearing of -10 becomes 350.
    course = (location.getBearing() % 360f + 360f) % 360f;
    lastCourseNanos = fixNanos;
  }

  float heading(float compass, long nowNanos) {
    expire(nowNanos);
    return courseActive ? course : compass;
  }

  boolean usesCourse(long nowNanos) {
    expire(nowNanos);
    return courseActive;
  }

  private void expire(long nowNanos) {
    if (courseActive && nowNanos - lastCourseNanos >= HOLD_NANOS) courseActive = false;
  }
}
