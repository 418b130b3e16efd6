/*
 * Mapsforge scale bar that follows the exact map scale factor rather than only whole zoom levels.
 * The length calculation records the position and scale it used, and isRedrawNecessary compares
 * the current scale with that record. As a result, a change of fractional zoom also produces a new
 * bar.
 */
package dk.alrino.cachedb;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewDimension;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;
import org.mapsforge.map.scalebar.DistanceUnitAdapter;
import org.mapsforge.map.scalebar.MapScaleBar;

final class ContinuousMapScaleBar extends DefaultMapScaleBar {
    private final MapViewPosition position;
    private double drawnScale = Double.NaN;

    ContinuousMapScaleBar(MapViewPosition position, MapViewDimension dimension, GraphicFactory graphics,
                          DisplayModel displayModel) {
        super(position, dimension, graphics, displayModel);
        this.position = position;
    }

    @Override
    protected MapScaleBar.ScaleBarLengthAndValue calculateScaleBarLengthAndValue(DistanceUnitAdapter adapter) {
        // Setting the superclass's last drawn position here keeps its own redraw check in step
        // with the bar being drawn.
        prevMapPosition = position.getMapPosition();
        drawnScale = position.getScaleFactor();
        long mapSize = MercatorProjection.getMapSizeWithScaleFactor(
                drawnScale, displayModel.getTileSize());
        double groundResolution = MercatorProjection.calculateGroundResolution(
                prevMapPosition.latLong.latitude, mapSize);
        double unitScaleLength = groundResolution / adapter.getMeterRatio();
        int scaleBarLength = 0;
        int scaleBarValue = 0;
        // Takes the first candidate whose pixel length fits in the bitmap width minus a margin of
        // 10 times the display scale. If none fits, the last value and its too-long length are
        // kept. An empty list gives length 0 and value 0.
        for (int value: adapter.getScaleBarValues()) {
            scaleBarValue = value;
            scaleBarLength = (int) (value / unitScaleLength);
            if (scaleBarLength < (mapScaleBitmap.getWidth() - (scale * 10f))) {
                break;
            }
        }
        return new MapScaleBar.ScaleBarLengthAndValue(scaleBarLength, scaleBarValue);
    }

    @Override
    protected boolean isRedrawNecessary() {
        // Redraw whenever the scale factor changes, also between integer zoom levels.
        return Double.compare(drawnScale, position.getScaleFactor()) != 0 || super.isRedrawNecessary();
    }
}
