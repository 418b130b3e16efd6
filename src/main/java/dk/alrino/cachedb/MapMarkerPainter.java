/*
 * Draws a map marker icon centred on a point, first painting an outline square and a slightly
 * smaller background square when a background colour is given, then scaling the bitmap so its
 * longer side spans twice the radius.
 */
package dk.alrino.cachedb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

final class MapMarkerPainter {
  /** Draws an icon scaled to the given radius, optionally on a framed rounded square. */
  static void draw(Canvas canvas, Paint paint, Bitmap bitmap,
      float x, float y, float radius, int markerBackground,
      int markerOutline, float density) {
    if (markerBackground != Color.TRANSPARENT) {
      paint.setStyle(Paint.Style.FILL);
      // Outline extends 2.5 density units past the radius and the background 1.75, leaving a
      // 0.75-unit visible frame.
      float outerRadius = radius + 2.5f * density;
      float innerRadius = radius + 1.75f * density;
      float cornerRadius = 2f * density;
      paint.setColor(markerOutline);
      canvas.drawRoundRect(x - outerRadius, y - outerRadius, x + outerRadius, y + outerRadius,
          cornerRadius, cornerRadius, paint);
      paint.setColor(markerBackground);
      canvas.drawRoundRect(x - innerRadius, y - innerRadius, x + innerRadius, y + innerRadius,
          cornerRadius, cornerRadius, paint);
    }
    // Keeps aspect ratio: a 48x32 bitmap with radius 12 gets scale 0.5 and is drawn 24x16.
    float scale = radius * 2f / Math.max(bitmap.getWidth(), bitmap.getHeight());
    float halfWidth = bitmap.getWidth() * scale / 2f;
    float halfHeight = bitmap.getHeight() * scale / 2f;
    paint.setStyle(Paint.Style.FILL);
    // The caller's paint is left set to fill and opaque white after this call.
    paint.setColor(Color.WHITE);
    canvas.drawBitmap(bitmap, null, new RectF(
              x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight), paint);
  }

  private MapMarkerPainter() { }
}
