package dk.alrino.cachedb;

import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.Surface;

/**
 * Position age and compass heading for the compass, the map and the waypoint dialogs.
 */
final class Navigation {

    /**
     * Two minutes. Providers report only after moving a few metres, so a fix that old can still be
     * where the user stands; a last-known fix from an earlier outing is older and rejected.
     */
    private static final long FRESH_NANOS = 120_000_000_000L;

    /** True for a fix, null allowed, that is at most FRESH_NANOS old by elapsed realtime. */
    static boolean fresh(Location location) {
        return location != null
                && SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos() <= FRESH_NANOS;
    }

    /**
     * The heading of the top of the screen in degrees [0, 360) clockwise from true north, from
     * TYPE_ROTATION_VECTOR values. The device axes are remapped for the display rotation, and the
     * magnetic declination at the known position is added; with no position the heading stays
     * magnetic.
     */
    static float trueHeadingFromKnown(float[] rotationVector, int displayRotation, Location position) {
        float[] rotation = new float[9];
        SensorManager.getRotationMatrixFromVector(rotation, rotationVector);
        int x = SensorManager.AXIS_X;
        int y = SensorManager.AXIS_Y;
        switch (displayRotation) {
            case Surface.ROTATION_90 -> { x = SensorManager.AXIS_Y; y = SensorManager.AXIS_MINUS_X; }
            case Surface.ROTATION_180 -> { x = SensorManager.AXIS_MINUS_X; y = SensorManager.AXIS_MINUS_Y; }
            case Surface.ROTATION_270 -> { x = SensorManager.AXIS_MINUS_Y; y = SensorManager.AXIS_X; }
            default -> { }
        }
        float[] remapped = new float[9];
        SensorManager.remapCoordinateSystem(rotation, x, y, remapped);
        float[] orientation = new float[3];
        SensorManager.getOrientation(remapped, orientation);
        float heading = (float) Math.toDegrees(orientation[0]);
        if (position != null) {
            // Declination changes slowly, so today's date serves for any fix.
            heading += new GeomagneticField((float) position.getLatitude(), (float) position.getLongitude(),
                    (float) position.getAltitude(), System.currentTimeMillis()).getDeclination();
        }
        return (heading % 360f + 360f) % 360f;
    }

    private Navigation() {
    }
}
