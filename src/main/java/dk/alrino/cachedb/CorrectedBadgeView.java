/*
 * Custom view that paints a warning badge scaled to its own size: a yellow triangle with a dark
 * rounded outline, then an exclamation mark drawn as a rounded stroke and a dot.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** Draws a yellow warning-triangle badge marking corrected coordinates. */
public final class CorrectedBadgeView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path triangle = new Path();
	public CorrectedBadgeView(Context context, AttributeSet attrs) { super(context, attrs); }

	@Override protected void onDraw(Canvas canvas) {
		// Sizes are fractions of the width with pixel minimums, so a 20 px view gets stroke
		// max(1.5, 2) = 2 and inset max(1, 1.6) = 1.6.
		float w = getWidth(), h = getHeight(), stroke = Math.max(1.5f, w * .10f);
		float inset = Math.max(1f, w * .08f);
		// The path is reused on every draw, so it must be cleared first or old outlines would
		// accumulate.
		triangle.reset();
		triangle.moveTo(w / 2f, inset);
		triangle.lineTo(w - inset, h - inset);
		triangle.lineTo(inset, h - inset);
		triangle.close();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffffeb3b);
		canvas.drawPath(triangle, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(0xff202020);
		canvas.drawPath(triangle, paint);

		// The paint still has the STROKE style from the outline, which the bar needs; only the dot
		// switches back to FILL.
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(Math.max(2f, w * .12f));
		canvas.drawLine(w / 2f, h * .34f, w / 2f, h * .62f, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(w / 2f, h * .76f, Math.max(1.2f, w * .06f), paint);
	}
}
