/*
 * Plays a 0.7 s burst of 18 short line segments moving out from a point. play records the effect,
 * the point and the start time. onDraw keeps redrawing while the burst fades, then clears the
 * effect and stops.
 */
package com.quavatra.midnightclub3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Explosão curta de raios vetoriais a partir de um ponto. */
public class RacingFx extends View {
    public enum Fx { WUMPA, CRATE, AKU, TNT, BUBBLES, SWIRL, SMOKE, NITRO }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Fx effect; private long began; private float x, y;
    public RacingFx(Context context) { super(context); setClickable(false); }
    public void play(Fx next, float atX, float atY) { effect = next; x = atX; y = atY; began = System.nanoTime(); invalidate(); }
    @Override protected void onDraw(Canvas c) {
        if (effect == null) return;
        // Once 0.7 s have passed, the frame draws nothing and no further frame is requested.
        float age = (System.nanoTime() - began) / 1e9f; if (age > .7f) { effect = null; return; }
        paint.setColor(effect.ordinal() % 2 == 0 ? 0xFF43DDFB : 0xFFFF4A61);
        // Opacity fades linearly to zero; at .35 s alpha is 127.
        paint.setAlpha((int) (255 * (1 - age / .7f))); paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < 18; i++) {
            // The enum ordinal picks the colour parity and rotates the pattern by .2 rad per step.
            // Segments move at 100, 122, 144 or 166 raw pixels per second, not density-scaled.
            double angle = Math.PI * 2 * i / 18 + effect.ordinal() * .2; float dist = (i % 4 * 22 + 100) * age;
            c.drawLine(x + (float) Math.cos(angle) * dist, y + (float) Math.sin(angle) * dist,
                    x + (float) Math.cos(angle) * (dist + 12), y + (float) Math.sin(angle) * (dist + 12), paint);
        }
        paint.setAlpha(255); postInvalidateOnAnimation();
    }
}
