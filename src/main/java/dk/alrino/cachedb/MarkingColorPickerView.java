/*
 * A square view that lets the user pick an opaque colour from a hue ring around a saturation/value
 * square. setColor stores the colour and its HSV form. onDraw derives all geometry from the view
 * size and draws the ring, the square and the markers from the hsv array. onTouchEvent decides on
 * touch-down whether the gesture edits hue or saturation/value, and passes each position to
 * updateFromTouch, which rewrites hsv and the colour and notifies the listener. Touch handling
 * relies on the geometry fields set by the most recent onDraw.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

final class MarkingColorPickerView extends View {
    interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * dragging holds NONE, RING or SQUARE and is fixed at touch-down for the whole gesture.
     */
    private static final int RING_SEGMENTS = 6, NONE = 0, RING = 1, SQUARE = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hue in degrees [0, 360), then saturation and value in [0, 1]; this array drives drawing and
     * is the source selectedColor is rebuilt from.
     */
    private final float[] hsv = new float[3];
    private float centerX, centerY, innerRadius, outerRadius, squareHalf;
    private int selectedColor, dragging;
    private OnColorChangedListener listener;

    MarkingColorPickerView(Context context, int color) {
        super(context);
        setColor(color);
        setContentDescription(context.getString(R.string.color_picker_description));
    }

    void setOnColorChangedListener(OnColorChangedListener value) {
        listener = value;
    }

    void setColor(int color) {
        // Alpha is dropped, so the picker always holds a fully opaque colour.
        selectedColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
        Color.colorToHSV(selectedColor, hsv);
        invalidate();
    }

    int getColor() {
        return selectedColor;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Caps the side at 340dp, and at the given height unless the height is unspecified, and
        // keeps the view square.
        int preferred = Math.min(MeasureSpec.getSize(widthMeasureSpec), (int) dp(340));
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            preferred = Math.min(preferred, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(preferred, preferred);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;
        outerRadius = Math.min(centerX, centerY) - dp(9);
        float ringWidth = dp(22);
        innerRadius = outerRadius - ringWidth;
        squareHalf = innerRadius * 0.66f;
        // When the view is too small there is no square to draw; the geometry fields keep the
        // values just computed.
        if (squareHalf <= 0) return;
        int[] colors = new int[RING_SEGMENTS + 1];
        // Seven stops from 0 to 360 degrees make the first and last stop the same hue, so the
        // sweep joins without a seam.
        for (int i = 0; i < colors.length; i++)
            colors[i] = Color.HSVToColor(new float[]{i * (360f / RING_SEGMENTS), 1, 1});
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setShader(new SweepGradient(centerX, centerY, colors, null));
        canvas.save();
        // SweepGradient starts at the positive x axis; rotating by -90 puts hue 0 at the top,
        // matching the hsv[0] - 90 marker angle and the + 90 in updateFromTouch.
        canvas.rotate(-90, centerX, centerY);
        canvas.drawCircle(centerX, centerY, outerRadius - ringWidth / 2f, paint);
        canvas.restore();
        paint.setShader(null);
        float left = centerX - squareHalf, top = centerY - squareHalf;
        float right = centerX + squareHalf, bottom = centerY + squareHalf;
        int hueColor = Color.HSVToColor(new float[]{hsv[0], 1, 1});
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(hueColor);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setColor(Color.WHITE);
        // Layers the pure hue, then a white-to-transparent wash from left to right, then a
        // transparent-to-black wash from top to bottom, so saturation grows to the right and value
        // falls downwards.
        paint.setShader(new LinearGradient(left, top, right, top, Color.WHITE, 0, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setShader(new LinearGradient(left, top, left, bottom, 0, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(Color.GRAY);
        canvas.drawRect(left, top, right, bottom, paint);
        double angle = Math.toRadians(hsv[0] - 90);
        float markerRadius = outerRadius - ringWidth / 2f;
        drawMarker(canvas, centerX + (float) Math.cos(angle) * markerRadius,
                centerY + (float) Math.sin(angle) * markerRadius, dp(8));
        // Inverse of the square mapping in updateFromTouch: saturation 0 is the left edge and
        // value 1 is the top edge.
        drawMarker(canvas, left + hsv[1] * (right - left),
                top + (1 - hsv[2]) * (bottom - top), dp(8));
    }

    private void drawMarker(Canvas canvas, float x, float y, float radius) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(4));
        paint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStrokeWidth(dp(2));
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are made relative to the centre so that both hit tests and updateFromTouch
        // can use them directly.
        float x = event.getX() - centerX, y = event.getY() - centerY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float distance = (float) Math.hypot(x, y);
                // Both areas get 12dp of slack; the ring is tested first, so a touch in the
                // overlap edits hue.
                if (distance >= innerRadius - dp(12) && distance <= outerRadius + dp(12))
                    dragging = RING;
                else if (Math.abs(x) <= squareHalf + dp(12) && Math.abs(y) <= squareHalf + dp(12))
                    dragging = SQUARE;
                else
                    return false;
                // Stops a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                updateFromTouch(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == NONE) return false;
                updateFromTouch(x, y);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging == NONE) return false;
                updateFromTouch(x, y);
                dragging = NONE;
                // Reports the finished gesture as a click for accessibility.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private void updateFromTouch(float x, float y) {
        if (dragging == RING)
            hsv[0] = ((float) Math.toDegrees(Math.atan2(y, x)) + 90 + 360) % 360;
        else if (dragging == SQUARE) {
            // Clamped so that dragging past the square pins to its edge; a touch at x = squareHalf
            // / 2 gives (1.5 * squareHalf) / (2 * squareHalf) = 0.75.
            hsv[1] = Math.max(0, Math.min(1, (x + squareHalf) / (squareHalf * 2)));
            hsv[2] = 1 - Math.max(0, Math.min(1, (y + squareHalf) / (squareHalf * 2)));
        }
        // Only the dragged components change and the others keep their values; the listener fires
        // on each accepted down, move and up.
        selectedColor = Color.HSVToColor(hsv);
        invalidate();
        if (listener != null) listener.onColorChanged(selectedColor);
    }
}
