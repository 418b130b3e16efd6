/*
 * Keeps one bitmap of map markers, rendered on a worker executor with a margin around the view,
 * and paints it panned and scaled to the current position and zoom. draw records the newest
 * request and calls schedule, which runs at most one render at a time. The result comes back on
 * the delivery executor, where it becomes the frame or marks a failure, then schedules any newer
 * request and calls ready. clear bumps epoch so that renders still in flight are discarded.
 */
package dk.alrino.cachedb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MapMarkerSnapshot {
    /**
     * Upper bound on one ARGB_8888 raster at 4 bytes per pixel. A 1080x1920 view gets a 256 px
     * border, so its 1592x2432 raster of about 15.5 MB passes, while rasters over 64 MiB are
     * refused.
     */
    private static final long MAX_BYTES = 64L * 1024 * 1024;

    private final Executor worker;
    private final Executor delivery;
    private final Runnable ready;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Request latest;
    private Request failed;
    private Frame frame;
    private Object displayedStyle;
    private int epoch;
    private boolean running;
    private boolean closed;

    MapMarkerSnapshot(Runnable ready) {
        this(Executors.newSingleThreadExecutor(task -> {
            Thread result = new Thread(task, "cachedb-marker-raster");
            result.setPriority(Thread.NORM_PRIORITY - 1);
            return result;
        }), command -> new Handler(Looper.getMainLooper()).post(command), ready);
    }

    MapMarkerSnapshot(Executor worker, Executor delivery, Runnable ready) {
        this.worker = worker;
        this.delivery = delivery;
        this.ready = ready;
    }

    boolean draw(Canvas canvas, Object content, Object style, long mapSize, double x, double y, int width, int height,
            RendererFactory factory) {
        // Cleared first so that displayedStyle reports a style only when this call actually
        // painted a frame.
        displayedStyle = null;
        if (closed || width <= 0 || height <= 0) return false;
        Request request = new Request(content, style, mapSize, x, y, width, height, factory);
        // Refuse rasters whose ARGB_8888 bitmap would exceed the memory budget.
        if ((long) request.rasterWidth() * request.rasterHeight() * 4L > MAX_BYTES) {
            latest = null;
            frame = null;
            return false;
        }
        latest = request;
        // A request with the same data as a failed render paints nothing and is not retried until
        // content, style, size or zoom changes.
        if (failed != null && failed.sameData(request)) return false;
        schedule();
        // Without a frame of the same view size and display key, nothing is painted but true is
        // still returned; schedule above has already had the chance to start a matching render.
        if (frame == null || frame.request.width != width || frame.request.height != height || !Objects.equals(
                displayKey(frame.request.style), displayKey(style)))
            return true;
        // Scale the cached frame from its zoom level to the current one.
        double scale = (double) mapSize / frame.request.mapSize;
        // Frame edges are world pixels at the frame's map size. A frame left of 1000 at map size
        // 262144, drawn at 524288 with x 1900, gives scale 2 and screen left 2*1000-1900 = 100.
        float left = (float) (frame.left() * scale - x);
        float top = (float) (frame.top() * scale - y);
        // At the same zoom the bitmap is copied 1:1. At another zoom the renderer may draw itself
        // through drawZoom, and only when that returns false is the bitmap stretched by scale.
        if (frame.request.mapSize == mapSize || !frame.renderer.drawZoom(canvas, mapSize, x, y))
            canvas.drawBitmap(frame.bitmap, null, new RectF(left, top,
                    (float) (left + frame.bitmap.getWidth() * scale),
                    (float) (top + frame.bitmap.getHeight() * scale)), paint);
        displayedStyle = frame.request.style;
        return true;
    }

    Object displayedStyle() {
        return displayedStyle;
    }

    private void schedule() {
        if (closed || running || latest == null || failed != null && failed.sameData(latest)
                || frame != null && !frame.needsRefresh(latest))
            return;
        Request request = latest;
        Renderer renderer = request.factory.create();
        int generation = epoch;
        running = true;
        worker.execute(() -> {
            Bitmap bitmap;
            try {
                bitmap = Bitmap.createBitmap(request.rasterWidth(), request.rasterHeight(), Bitmap.Config.ARGB_8888);
                renderer.draw(new Canvas(bitmap), request.x - request.border(), request.y - request.border());
                bitmap.prepareToDraw();
            } catch (RuntimeException | OutOfMemoryError exception) {
                bitmap = null;
            }
            Bitmap completed = bitmap;
            delivery.execute(() -> {
                running = false;
                if (closed) return;
                // Ignore results that were cleared or no longer match the requested content.
                if (generation == epoch && request.sameContent(latest)) {
                    if (completed != null) {
                        frame = new Frame(request, completed, renderer);
                        failed = null;
                    } else if (request.sameData(latest)) failed = request;
                }
                // draw may have recorded a newer request during the render; this starts it, or
                // does nothing if the new frame still covers it.
                schedule();
                ready.run();
            });
        });
    }

    void clear() {
        // The changed epoch makes the delivery of a render still in flight drop its bitmap.
        epoch++;
        latest = null;
        failed = null;
        frame = null;
        displayedStyle = null;
    }

    void close() {
        clear();
        closed = true;
        // Only an ExecutorService worker is shut down. Deliveries arriving later return early
        // because closed is set.
        if (worker instanceof ExecutorService service) service.shutdownNow();
    }

    private static Object displayKey(Object value) {
        if (value instanceof DisplayStyle style) return style.displayKey();
        return value;
    }

    interface Renderer {
        void draw(Canvas canvas, double x, double y);

        default boolean drawZoom(Canvas canvas, long mapSize, double x, double y) {
            return false;
        }
    }

    interface RendererFactory {
        Renderer create();
    }

    interface DisplayStyle {
        Object displayKey();
    }

    private record Request(Object content, Object style, long mapSize, double x, double y, int width, int height,
                           RendererFactory factory) {
        // Extra margin rendered around the view so small pans can reuse the frame.
        int border() {
            // The margin is a quarter of the shorter side, capped at 256: a 400x300 view gets 75,
            // giving a 550x450 raster.
            return Math.min(256, Math.min(width, height) / 4);
        }

        int rasterWidth() {
            return width + border() * 2;
        }

        int rasterHeight() {
            return height + border() * 2;
        }

        boolean sameData(Request other) {
            return sameContent(other) && mapSize == other.mapSize;
        }

        boolean sameContent(Request other) {
            // Content is compared by identity, so an equal but new content object forces a fresh
            // render; style uses equals.
            return other != null && content == other.content && Objects.equals(style, other.style) && width == other.width
                    && height == other.height;
        }
    }

    private record Frame(Request request, Bitmap bitmap, Renderer renderer) {
        double left() {
            return request.x - request.border();
        }

        double top() {
            return request.y - request.border();
        }

        // True when the data changed or the view came within half a border of the frame's edge.
        boolean needsRefresh(Request candidate) {
            // With a 256 border the reserve is 128, so a refresh starts once the view pans more
            // than 128 px toward any frame edge from where the frame was rendered.
            int reserve = request.border() / 2;
            return !request.sameData(candidate)
                    || candidate.x < left() + reserve || candidate.y < top() + reserve
                    || candidate.x + candidate.width > left() + bitmap.getWidth() - reserve
                    || candidate.y + candidate.height > top() + bitmap.getHeight() - reserve;
        }
    }
}
