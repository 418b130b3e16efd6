package dk.alrino.cachedb;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

/**
 * Decides which live fixes the map follows when several providers report at once.
 */
final class PositionQuality {

    /**
     * GPS reports every 500 ms on the map, so a GPS fix younger than this means GPS is working and
     * the coarser providers are not needed; the same span lets a less accurate provider take over
     * from a current fix that has not been renewed.
     */
    private static final long REPLACE_AFTER_MS = 10_000L;

    /**
     * Whether candidate may replace current (null before the first fix). An older fix never
     * does. Other providers are ignored while GPS delivered within REPLACE_AFTER_MS. A fix from
     * another provider that is less accurate waits until current is REPLACE_AFTER_MS old; the same
     * provider's next fix is always taken, so the accuracy can vary while moving.
     */
    static boolean acceptLive(Location current, Location candidate, long lastGpsFixRealtimeMs) {
        if (current == null) return true;
        if (candidate.getElapsedRealtimeNanos() < current.getElapsedRealtimeNanos()) return false;
        if (LocationManager.GPS_PROVIDER.equals(candidate.getProvider())) return true;
        if (lastGpsFixRealtimeMs != 0 && SystemClock.elapsedRealtime() - lastGpsFixRealtimeMs < REPLACE_AFTER_MS) {
            return false;
        }
        if (candidate.getProvider() != null && candidate.getProvider().equals(current.getProvider())) return true;
        boolean lessAccurate = current.hasAccuracy()
                && (!candidate.hasAccuracy() || candidate.getAccuracy() > current.getAccuracy());
        long currentAgeMs = (SystemClock.elapsedRealtimeNanos() - current.getElapsedRealtimeNanos()) / 1_000_000L;
        return !lessAccurate || currentAgeMs >= REPLACE_AFTER_MS;
    }

    private PositionQuality() {
    }
}
