/*
 * Custom view that draws a compass toward a target. It shows a ring with a north label turned by
 * the device heading, an arrow toward the target, the distance and bearing below, and the target's
 * name and coordinates at the top. The setters only store values and invalidate, so onDraw works
 * out all geometry again. The arrow needs both a location that Navigation.fresh accepts and at
 * least one heading; the distance text needs only the location.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public final class CompassView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double targetLatitude;
    private double targetLongitude;
    private String targetName = "";
    private Location location;
    /**
     * Tells a real heading of 0 degrees apart from no reading yet. It is never reset once set.
     */
    private float heading;
    private boolean hasHeading;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTarget(double latitude, double longitude) {
        setTarget(latitude, longitude, "");
    }

    public void setTarget(double latitude, double longitude, String name) {
        targetLatitude = latitude;
        targetLongitude = longitude;
        targetName = name == null ? "" : name;
        invalidate();
    }

    public void setLocation(Location location) {
        this.location = location;
        invalidate();
    }

    public void setHeading(float degrees) {
        heading = degrees;
        hasHeading = true;
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring centre sits 22 dp above the middle to leave room for the distance lines below.
        // The radius is 28% of the smaller side, for example 280 px on a 1000 px wide view.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f - dp(22f);
        float radius = Math.min(getWidth(), getHeight()) * 0.28f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2f));
        paint.setColor(Color.rgb(150, 150, 150));
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(sp(18f));
        paint.setColor(Color.rgb(245, 245, 245));
        TypedValue themeColor = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, themeColor, true);
        int themeTextColor = themeColor.resourceId != 0
                ? getContext().getColor(themeColor.resourceId) : themeColor.data;
        paint.setColor(themeTextColor);
        canvas.save();
        // Turning against the heading keeps the north label over north as the device rotates.
        canvas.rotate(-heading, cx, cy);
        canvas.drawText(getContext().getString(R.string.compass_north), cx, cy - radius - dp(8f), paint);
        canvas.restore();

        // results[0] is the distance in metres, results[1] the initial bearing in degrees.
        float[] results = new float[2];
        if (Navigation.fresh(location)) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    targetLatitude, targetLongitude, results);
        }

        if (Navigation.fresh(location) && hasHeading) {
            canvas.save();
            // Bearing minus heading gives the target direction relative to the top of the screen.
            // With bearing 90 and heading 30, the arrow turns 60 degrees clockwise.
            canvas.rotate(results[1] - heading, cx, cy);
            Path arrow = new Path();
            arrow.moveTo(cx, cy - radius * 0.82f);
            arrow.lineTo(cx + radius * 0.24f, cy + radius * 0.42f);
            arrow.lineTo(cx, cy + radius * 0.20f);
            arrow.lineTo(cx - radius * 0.24f, cy + radius * 0.42f);
            arrow.close();
            paint.setColor(Color.rgb(242, 140, 40));
            canvas.drawPath(arrow, paint);
            canvas.restore();
        }

        paint.setTextSize(sp(17f));
        paint.setColor(themeTextColor);
        String distance;
        if (!Navigation.fresh(location)) {
            distance = getContext().getString(R.string.waiting_for_location);
        } else if (results[0] < 1000f) {
            distance = getContext().getString(R.string.distance_meters_value,
                    Math.round(results[0]));
        } else {
            distance = getContext().getString(R.string.distance_kilometers,
                    results[0] / 1000f);
        }
        canvas.drawText(distance, cx, cy + radius + dp(32f), paint);
        if (Navigation.fresh(location)) {
            paint.setTextSize(sp(14f));
            // Bearings from distanceBetween can be negative. Adding 360 and taking the remainder
            // maps them into 0 to 360, so -45 becomes 315.
            canvas.drawText(getContext().getString(R.string.compass_degrees,
                    (results[1] + 360f) % 360f), cx, cy + radius + dp(54f), paint);
        }

        paint.setTextSize(sp(16f));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(targetName, cx, dp(30f), paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(sp(13f));
        canvas.drawText(CoordinateFormatter.format(targetLatitude, targetLongitude), cx, dp(52f), paint);
    }
}
