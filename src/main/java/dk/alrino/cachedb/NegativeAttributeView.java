package dk.alrino.cachedb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Laid over an attribute icon: a red diagonal strike marks the attribute as "no". */
final class NegativeAttributeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    NegativeAttributeView(Context context) {
        super(context);
        paint.setColor(0xffd32f2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // The stroke scales with the cell, with a floor so small icons still show it.
        paint.setStrokeWidth(Math.max(2f, Math.min(w, h) * .1f));
        float inset = Math.min(w, h) * .1f;
        canvas.drawLine(inset, inset, w - inset, h - inset, paint);
    }
}
