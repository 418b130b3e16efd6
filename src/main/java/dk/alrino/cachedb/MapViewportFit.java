/*
 * Computes a map center and zoom that fit two points, a home position and a cache, inside a padded
 * viewport, working in normalized Web Mercator coordinates where the whole world spans 0 to 1. It
 * also maps a distance in meters to a preferred zoom step.
 */
package dk.alrino.cachedb;

final class MapViewportFit {
	/**
	 * Latitude where the square Web Mercator world ends; clamping keeps y within 0 to 1 and the
	 * logarithm finite.
	 */
	private static final double MAX_LATITUDE = 85.05112878;
	private static final double LOG_2 = Math.log(2);

	private MapViewportFit() {
	}

	static Result between(double homeLatitude, double homeLongitude, double cacheLatitude, double cacheLongitude,
			int viewportWidth, int viewportHeight, int tileSize, double maximumZoom,
			double minimumZoom, double zoomLimit) {
		if (viewportWidth <= 0 || viewportHeight <= 0 || tileSize <= 0) {
			throw new IllegalArgumentException();
		}
		double firstX = (homeLongitude + 180) / 360;
		double secondX = (cacheLongitude + 180) / 360;
		// Take the shorter way around the globe.
		double deltaX = secondX - firstX;
		// Example: home at 170 (x≈0.972) and cache at -170 (x≈0.028) give delta -0.944, which
		// becomes 0.056; the center sums to 1.0 and floor wraps it to 0, longitude -180.
		if (deltaX > 0.5) {
			deltaX -= 1;
		} else if (deltaX < -0.5) {
			deltaX += 1;
		}
		double centerX = firstX + deltaX / 2;
		centerX -= Math.floor(centerX);
		double firstY = mercatorY(homeLatitude);
		double secondY = mercatorY(cacheLatitude);
		double centerY = (firstY + secondY) / 2;
		double horizontalPadding = Math.max(48, viewportWidth * 0.12);
		double verticalPadding = Math.max(80, viewportHeight * 0.15);
		double availableWidth = Math.max(1, viewportWidth - horizontalPadding * 2);
		double availableHeight = Math.max(1, viewportHeight - verticalPadding * 2);
		// At zoom z the world is tileSize·2^z pixels wide, so z = log2(available /
		// (tileSize·span)); coinciding points fall back to zoomLimit.
		double horizontalZoom = Math.abs(deltaX) < 1e-12 ? zoomLimit
				: Math.log(availableWidth / (tileSize * Math.abs(deltaX))) / LOG_2;
		double verticalZoom = Math.abs(secondY - firstY) < 1e-12 ? zoomLimit
				: Math.log(availableHeight / (tileSize * Math.abs(secondY - firstY))) / LOG_2;
		// 0.05 is subtracted for slack, the result is capped by maximumZoom and zoomLimit, and
		// minimumZoom wins if the bounds conflict.
		double zoom = Math.max(minimumZoom, Math.min(zoomLimit,
				Math.min(maximumZoom, Math.min(horizontalZoom, verticalZoom) - 0.05)));
		// Inverse Mercator turns the center y back into latitude.
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centerY))));
		return new Result(latitude, centerX * 360 - 180, zoom);
	}

	static double preferredZoom(float meters) {
		return meters < 120 ? 18
				: meters < 300 ? 17
				: meters < 700 ? 16
				: meters < 1500 ? 15
				: meters < 3500 ? 14
				: meters < 8000 ? 13
				: meters < 16000 ? 12
				: meters < 32000 ? 11
				: meters < 65000 ? 10
				: 9;
	}

	// Normalized Web Mercator y coordinate in [0, 1].
	static double mercatorY(double latitude) {
		double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		return (1 - Math.log(Math.tan(Math.toRadians(clamped) / 2 + Math.PI / 4)) / Math.PI) / 2;
	}

	record Result(double latitude, double longitude, double zoom) {
	}
}
