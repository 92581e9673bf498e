/*
 * Paints a rounded panel background sized to the drawable bounds. It has a vertical gradient fill
 * and a border that becomes thicker and cyan when lit is above 0. A short red accent line runs
 * along the top edge, starting 10dp from the left.
 */
package com.quavatra.midnightclub3;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Painel translúcido com borda acesa quando em destaque e um traço de detalhe no topo. */
public class PanelDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density;
    /**
     * Only its sign matters to draw: any value above 0 counts as highlighted.
     */
    private float lit;

    public PanelDrawable(float density) { this.density = density; }
    /**
     * Six density-scaled pixels; draw itself does not use this value.
     */
    public float frame() { return 6f * density; }
    public void setLit(float lit) { this.lit = lit; invalidateSelf(); }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF r = new RectF(bounds);
        // The fill and strokes stay one dp inside the bounds.
        r.inset(density, density);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, r.top, 0, r.bottom, 0xF0203144, 0xEF0B111D, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(r, 8f * density, 8f * density, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * (lit > 0 ? 2 : 1));
        paint.setColor(lit > 0 ? 0xFF36D5F6 : 0x99546D83);
        canvas.drawRoundRect(r, 8f * density, 8f * density, paint);
        paint.setColor(0xFFFF3B54); paint.setStrokeWidth(2f * density);
        canvas.drawLine(r.left + 10f * density, r.top, r.left + 42f * density, r.top, paint);
        paint.setStyle(Paint.Style.FILL);
    }
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    /**
     * The fill colours carry alpha below full, so the panel is reported as translucent.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
