package dk.alrino.cachedb;

/** Geometry for drawing a map layer rotated about the screen centre. */
final class MapLayerGeometry {
  /** Maps layer coordinates to screen coordinates for a centre-anchored rotation. */
  record ScreenTransform(double layerCenterX, double layerCenterY, double screenCenterX,
      double screenCenterY, double cosine, double sine) {
    /**
     * This applies the same forward rotation as onScreen. Screen edges count as inside.
     */
    boolean contains(double localX, double localY, int width, int height) {
      double dx = localX - layerCenterX, dy = localY - layerCenterY;
      double screenX = screenCenterX + cosine * dx - sine * dy;
      double screenY = screenCenterY + sine * dx + cosine * dy;
      return screenX >= 0 && screenX <= width && screenY >= 0 && screenY <= height;
    }
  }

  /** A rectangle in layer coordinates. */
  record Bounds(double left, double top, double right, double bottom) { }

  static ScreenTransform screenTransform(int layerWidth, int layerHeight, int screenWidth,
      int screenHeight, float rotationDegrees) {
    double radians = Math.toRadians(rotationDegrees);
    return new ScreenTransform(layerWidth / 2.0, layerHeight / 2.0,
        screenWidth / 2.0, screenHeight / 2.0, Math.cos(radians), Math.sin(radians));
  }

  /**
   * Layer bounds to query. While rotating, this is a square around the layer centre that covers
   * any rotation of the screen.
   */
  static Bounds queryBounds(int screenWidth, int screenHeight, int layerWidth, int layerHeight,
      boolean rotating, double marginPixels) {
    if (!rotating) return visibleBounds(screenWidth, screenHeight, layerWidth, layerHeight, 0,
        marginPixels);
    // The radius is half the screen diagonal. For example, 1080×1920 gives a side of 2203 and a
    // radius of 1101.5, plus the margin.
    double radius = coveringSquareSide(screenWidth, screenHeight) / 2.0 + marginPixels;
    return new Bounds(layerWidth / 2.0 - radius, layerHeight / 2.0 - radius,
        layerWidth / 2.0 + radius, layerHeight / 2.0 + radius);
  }

  static boolean needsExpandedLayer(boolean persistentRotation, float rotation) {
    // A rotation within 0.1° of a whole turn counts as unrotated unless the rotation is
    // persistent.
    return persistentRotation || Math.abs(MapHeadingMotion.shortestDelta(rotation, 0)) > 0.1f;
  }

  /** The smallest square layer that covers any rotation of a screen of the given size. */
  static int coveringSquareSide(int screenWidth, int screenHeight) {
    // The diagonal is rounded up so that the square never falls short of any rotated screen.
    return (int) Math.ceil(Math.hypot(screenWidth, screenHeight));
  }

  static Bounds visibleBounds(int screenWidth, int screenHeight, int layerWidth, int layerHeight,
      float rotationDegrees, double marginPixels) {
    double radians = Math.toRadians(rotationDegrees);
    double cosine = Math.cos(radians), sine = Math.sin(radians);
    double left = Double.POSITIVE_INFINITY, top = Double.POSITIVE_INFINITY;
    double right = Double.NEGATIVE_INFINITY, bottom = Double.NEGATIVE_INFINITY;
    // The extremes of a rotated rectangle lie at its corners, so the box around the four mapped
    // corners covers the whole visible area.
    for (int x : new int[] {0, screenWidth}) for (int y : new int[] {0, screenHeight}) {
      double dx = x - screenWidth / 2.0;
      double dy = y - screenHeight / 2.0;
      // Inverse screen rotation, then move from a centred screen frame to the layer frame.
      double layerX = layerWidth / 2.0 + dx * cosine + dy * sine;
      double layerY = layerHeight / 2.0 - dx * sine + dy * cosine;
      left = Math.min(left, layerX); right = Math.max(right, layerX);
      top = Math.min(top, layerY); bottom = Math.max(bottom, layerY);
    }
    // For example, at rotation 0 with a 2203-wide layer and a 1080-wide screen, left is 561.5
    // before the margin.
    return new Bounds(left - marginPixels, top - marginPixels,
        right + marginPixels, bottom + marginPixels);
  }

  /** Locate a layer pixel as it is actually displayed by a centre-anchored canvas rotation. */
  static org.mapsforge.core.model.Point onScreen(org.mapsforge.core.model.Point local,
      int layerWidth, int layerHeight, int screenWidth, int screenHeight,
      float rotationDegrees) {
    double radians = Math.toRadians(rotationDegrees);
    double dx = local.x - layerWidth / 2.0;
    double dy = local.y - layerHeight / 2.0;
    // Forward rotation about the centres, the inverse of the mapping used in visibleBounds.
    return new org.mapsforge.core.model.Point(
        screenWidth / 2.0 + Math.cos(radians) * dx - Math.sin(radians) * dy,
        screenHeight / 2.0 + Math.sin(radians) * dx + Math.cos(radians) * dy);
  }

  private MapLayerGeometry() { }
}
