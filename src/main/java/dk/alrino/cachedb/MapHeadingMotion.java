package dk.alrino.cachedb;

final class MapHeadingMotion {
  static float shortestDelta(float from, float to) {
    from = ((from % 360f) + 360f) % 360f;
    to = ((to % 360f) + 360f) % 360f;
    // The result lies in [-180, 180). For example, from 350 to 10 gives 20, and from 10 to 350
    // gives -20.
    return (((to - from + 540f) % 360f) - 180f);
  }

  /** Keep the dead-band target stable against tiny direction changes. */
  static float selectTarget(float rendered, float current, float desired, boolean forceShortest) {
    // A NaN current means there is no target yet. Otherwise the target only moves once the desired
    // heading is at least 3° from the rendered one.
    return forceShortest || Float.isNaN(current)
        || Math.abs(shortestDelta(rendered, desired)) >= 3f ? desired : current;
  }

  /** Elapsed frame time, clamped; 16 ms when there is no previous frame. */
  static long frameElapsedMillis(long previousMillis, long currentMillis) {
    if (previousMillis == 0L) return 16L;
    // The elapsed time is clamped to 1–80 ms.
    return Math.min(80L, Math.max(1L, currentMillis - previousMillis));
  }

  /** Slower easing for small turns, faster easing for larger ones. */
  static long easingMillis(float from, float to) {
    return Math.abs(shortestDelta(from, to)) <= 6f ? 180L : 90L;
  }

  static float next(float from, float target, long elapsedMillis) {
    return next(from, target, elapsedMillis, 90L);
  }

  /** Exponential easing over the elapsed frame time. */
  static float next(float from, float target, long elapsedMillis, long timeConstantMillis) {
    float delta = shortestDelta(from, target);
    if (Math.abs(delta) <= 0.1f) {
      // The result snaps to the target plus the whole turns nearest to from, so the angle never
      // jumps by 360. For example, from 719.95 with target 0 gives 720.
      return target + 360f * Math.round((from - target) / 360f);
    }
    // This is the share of the gap left after the frame. For 16 ms with 90 ms it is about 0.84, so
    // the heading moves about 16%. Results are not normalised to 0–360.
    double retained = Math.exp(-((double) Math.max(1L, elapsedMillis)) / timeConstantMillis);
    return from + (float) (delta * (1 - retained));
  }

  private MapHeadingMotion() { }
}
