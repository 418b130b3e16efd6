/*
 * Image view that draws through its own matrix. Pinching zooms between one and six times the
 * fitted size, and a one-finger drag pans while zoomed in. The image is fitted and centred again
 * when the zoom returns to 1x, when a drawable is set, or when the size changes. The field scale
 * holds the zoom relative to the fitted size. The pinch listener, onTouchEvent and resetZoom share
 * it with the matrix and must keep the two in step.
 */
package dk.alrino.cachedb;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public final class ZoomImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaler;
    /**
     * 1 means the matrix holds exactly the fit-and-centre transform built by resetZoom.
     */
    private float scale = 1f;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setScaleType(ScaleType.MATRIX);
        scaler = new ScaleGestureDetector(
                context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The wanted zoom is clamped to the range 1 to 6; for example, at scale 5
                        // a factor of 1.5 gives 7.5, which is cut to 6.
                        float wanted = Math.max(1f, Math.min(6f,
                                scale * detector.getScaleFactor()));
                        // Back at 1x the image is fitted and centred again, wherever it was panned.
                        if (wanted == 1f) {
                            resetZoom();
                            return true;
                        }
                        // The matrix already holds the current scale, so only the ratio is
                        // applied. Going from 2 to 3 posts 1.5 about the focus point.
                        float factor = wanted / scale;
                        scale = wanted;
                        matrix.postScale(
                                factor,
                                factor,
                                detector.getFocusX(),
                                detector.getFocusY()
                        );
                        setImageMatrix(matrix);
                        return true;
                    }
                }
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the detector first, so isInProgress reflects the current gesture
        // before panning is decided.
        scaler.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch and at 1x, where the image stays fitted.
                if (dragging && !scaler.isInProgress() && scale > 1f) {
                    matrix.postTranslate(
                            event.getX() - lastX,
                            event.getY() - lastY
                    );
                    setImageMatrix(matrix);
                }
                // The last position is updated even when no pan happened, so a drag that continues
                // after a pinch does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Every event is consumed, so this view keeps receiving the rest of each gesture.
        return true;
    }

    void resetZoom() {
        Drawable drawable = getDrawable();
        // Before layout the size is zero, and there is nothing to fit; the posted calls retry
        // after layout.
        if (drawable == null
                || getWidth() == 0
                || getHeight() == 0) {
            return;
        }
        // Uses the smaller of the two ratios, so the whole image fits. For example, a 1000x500
        // view and a 2000x2000 image give 0.25, drawn 500x500 at x 250, y 0.
        float fit = Math.min(
                (float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight()
        );
        float x = (getWidth() - drawable.getIntrinsicWidth() * fit) / 2f;
        float y = (getHeight() - drawable.getIntrinsicHeight() * fit) / 2f;
        matrix.reset();
        matrix.postScale(fit, fit);
        matrix.postTranslate(x, y);
        scale = 1f;
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Posted so the reset runs after the view has a size, which avoids using a zero width on
        // first attach.
        post(this::resetZoom);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        post(this::resetZoom);
    }
}
