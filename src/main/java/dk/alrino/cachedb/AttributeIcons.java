/*
 * Cuts attribute icons from one sprite sheet of 160-pixel square cells, ten per row, and caches
 * each cut-out bitmap by id. The sprite is decoded on first use and reused after that. If decoding
 * fails, show returns false and tries again on the next call.
 */
package dk.alrino.cachedb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.widget.ImageView;

final class AttributeIcons {
    private AttributeIcons() {
    }

    static boolean show(final ImageView view, final int id) {
        final int index = indexFor(id);
        if (index < 0) return false;
        Bitmap result = icons.get(id);
        if (result == null) {
            if (sprite == null) {
                sprite = BitmapFactory.decodeResource(view.getResources(), R.drawable.attribute_sprite);
            }
            if (sprite == null) {
                return false;
            }
            // For example, id 23 maps to index 21, which is column 1, row 2, giving x 160 and y
            // 320.
            final int x = index % 10 * CELL;
            final int y = index / 10 * CELL;
            result = Bitmap.createBitmap(sprite, x, y, CELL, CELL);
            icons.put(id, result);
        }
        view.setImageBitmap(result);
        return true;
    }

    /**
     * Maps ids to consecutive sprite cells while skipping 16 and 68; any other id gives -1.
     */
    private static int indexFor(final int id) {
        if (id >= 1 && id <= 15) {
            return id - 1;
        } else if (id >= 17 && id <= 67) {
            return id - 2;
        } else if (id >= 69 && id <= 72) {
            return id - 3;
        } else {
            return -1;
        }
    }

    private static Bitmap sprite;
    private static final SparseArray<Bitmap> icons = new SparseArray<>();
    private static final int CELL = 160;
}
