/*
 * Draws a map layer of optional circles and icon markers from a fixed list of entries, with
 * positions scaled by a caller-supplied size. The constructor copies positions, radii and icons
 * into parallel arrays. It gives each distinct icon object a slot and packs those icons into
 * near-square atlas pages, each with its own shader. draw paints every visible circle first, so
 * icons sit above them. It then emits each visible icon as two textured triangles, and flush sends
 * consecutive icons from the same page to one drawVertices call.
 */
package dk.alrino.cachedb;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

final class MapZoomMarkers {
    /**
     * PAGE_SIZE is the number of icons per atlas page; BATCH_SIZE caps how many icon quads one
     * vertex batch can hold.
     */
    private static final int PAGE_SIZE = 256, BATCH_SIZE = 1024 * 8;
    private final int side, half;
    private final float circleStroke;
    private final double[] x, y, radii;
    /**
     * Atlas slot per entry, or -1 when the entry has no icon; slot s lives on page s / PAGE_SIZE
     * at position s % PAGE_SIZE.
     */
    private final int[] slots;
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<BitmapShader> shaders = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused batch buffers holding 12 floats per quad (six x,y vertices): screen positions in
     * vertices and atlas pixel positions in textures, at the same offsets.
     */
    private final float[] vertices, textures;
    MapZoomMarkers(List<Entry> sources, int side, float circleStroke) {
        this.side = side;
        half = side / 2;
        this.circleStroke = circleStroke;
        int count = sources.size();
        x = new double[count];
        y = new double[count];
        radii = new double[count];
        slots = new int[count];
        // Sized for the smaller of the entry count and BATCH_SIZE quads, so draw flushes whenever
        // the buffer fills.
        vertices = new float[Math.min(count, BATCH_SIZE) * 12];
        textures = new float[vertices.length];
        // Icons are deduplicated by object identity, not content, so two equal-looking bitmaps
        // that are separate objects take two slots.
        IdentityHashMap<Bitmap, Integer> slotById = new IdentityHashMap<>();
        List<Bitmap> unique = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Entry source = sources.get(i);
            x[i] = source.x();
            y[i] = source.y();
            radii[i] = source.circleRadius();
            if (source.icon() == null)
                slots[i] = -1;
            else {
                Integer slot = slotById.get(source.icon());
                if (slot == null) {
                    slot = unique.size();
                    slotById.put(source.icon(), slot);
                    unique.add(source.icon());
                }
                slots[i] = slot;
            }
        }
        // Pack the distinct icons into atlas pages of up to PAGE_SIZE icons each
        for (int pageStart = 0; pageStart < unique.size(); pageStart += PAGE_SIZE) {
            int pageCount = Math.min(PAGE_SIZE, unique.size() - pageStart);
            // Worked example: 10 icons give ceil(sqrt(10)) = 4 columns and (10 + 3) / 4 = 3 rows,
            // so the page is 4*side by 3*side with two cells left empty.
            int columns = columns(pageCount);
            int rows = (pageCount + columns - 1) / columns;
            Bitmap page = Bitmap.createBitmap(columns * side, rows * side, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            for (int i = 0; i < pageCount; i++)
                canvas.drawBitmap(unique.get(pageStart + i), (i % columns) * side, (i / columns) * side, null);
            page.prepareToDraw();
            pages.add(page);
            shaders.add(new BitmapShader(page, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }
    void draw(Canvas canvas, long size, double centerX, double centerY) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < x.length; i++) {
            // Written as a negated comparison so that zero, negative and NaN radii all skip the
            // circle.
            if (!(radii[i] > 0)) continue;
            float screenX = (float)(x[i] * size - centerX);
            float screenY = (float)(y[i] * size - centerY);
            float radius = (float)(radii[i] * size);
            // Culls circles whose bounding square lies wholly off the canvas.
            if (screenX + radius < 0 || screenY + radius < 0 || screenX - radius > canvas.getWidth() || screenY - radius > canvas.getHeight())
                continue;
            paint.setColor(MapCircleRules.FILL_COLOR);
            canvas.drawCircle(screenX, screenY, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circleStroke);
            paint.setColor(MapCircleRules.STROKE_COLOR);
            canvas.drawCircle(screenX, screenY, radius, paint);
            // Restores FILL so the next circle's fill pass is not drawn as an outline.
            paint.setStyle(Paint.Style.FILL);
        }
        // activePage -1 means nothing is batched yet; used counts floats, not quads, in the shared
        // buffers.
        int activePage = -1, used = 0;
        paint.setColor(Color.WHITE);
        for (int i = 0; i < x.length; i++) {
            int slot = slots[i];
            if (slot < 0) continue;
            float left = (float)(x[i] * size - centerX) - half;
            float top = (float)(y[i] * size - centerY) - half;
            // The icon is centred on the point, so its cell starts half a side up and left; cells
            // wholly off the canvas are skipped.
            if (left + side < 0 || top + side < 0 || left > canvas.getWidth() || top > canvas.getHeight())
                continue;
            int page = slot / PAGE_SIZE;
            // A batch can use only one page shader, so a page change or a full buffer sends the
            // pending quads first; entries that alternate between pages therefore cost one draw
            // call each.
            if (page != activePage || used == vertices.length) {
                flush(canvas, activePage, used);
                activePage = page;
                used = 0;
            }
            Bitmap pageBitmap = pages.get(page);
            // The column count is recovered from the page width, matching the constructor's
            // layout; on a 4-column page, local slot 7 samples from (3*side, 1*side).
            int pageColumns = pageBitmap.getWidth() / side;
            int local = slot % PAGE_SIZE;
            float textureX = (local % pageColumns) * side, textureY = (local / pageColumns) * side;
            quad(vertices, used, left, top, side);
            quad(textures, used, textureX, textureY, side);
            used += 12;
        }
        // Sends the final partial batch; flush ignores it when used is 0, which covers activePage
        // still being -1.
        flush(canvas, activePage, used);
        // Clears the shader so the shared paint does not keep the last atlas.
        paint.setShader(null);
    }
    private static int columns(int count) {
        return (int)Math.ceil(Math.sqrt(count));
    }
    /**
     * Writes two triangles covering the square: top-left, top-right, bottom-left, then
     * bottom-left, top-right, bottom-right.
     */
    private static void quad(float[] values, int offset, float left, float top, int side) {
        float right = left + side, bottom = top + side;
        values[offset] = left;
        values[offset + 1] = top;
        values[offset + 2] = right;
        values[offset + 3] = top;
        values[offset + 4] = left;
        values[offset + 5] = bottom;
        values[offset + 6] = left;
        values[offset + 7] = bottom;
        values[offset + 8] = right;
        values[offset + 9] = top;
        values[offset + 10] = right;
        values[offset + 11] = bottom;
    }
    private void flush(Canvas canvas, int page, int used) {
        if (used == 0) return;
        paint.setShader(shaders.get(page));
        // vertexCount is the number of floats, which is why used is passed directly; texture
        // coordinates are in page pixels because the shader samples the page bitmap.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, used, vertices, 0, textures, 0, null, 0, null, 0, 0, paint);
    }
    record Entry(double x, double y, double circleRadius, Bitmap icon) {}
}
