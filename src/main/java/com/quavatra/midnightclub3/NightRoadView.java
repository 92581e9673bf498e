/*
 * Paints a night road scene, using the time since construction to animate it. Each frame draws the
 * sky gradient, a fixed skyline, the road trapezoid, moving reflection stripes and fanned lane
 * lines, then schedules the next frame after 33 ms while running is true. setRunning(false) lets
 * the current frame end the loop, and setRunning(true) starts it again.
 */
package com.quavatra.midnightclub3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/** Estrada noturna procedural animada em Canvas. */
public class NightRoadView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final long start = System.nanoTime();
    private boolean running = true;

    public NightRoadView(Context context) { super(context); }

    public void setRunning(boolean value) {
        running = value;
        if (running) invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float t = (System.nanoTime() - start) / 1_000_000_000f;
        float horizon = h * .48f;
        paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0xFF030912, 0xFF10243A, 0xFF050911}, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        for (int i = 0; i < 27; i++) { // prédios distantes com janelas acesas
            // 27 buildings spaced w/26 apart, so the last one starts at the right edge. (i·31)%17
            // gives heights from .06 to .236 of h that stay the same every frame; for example, i=1
            // gives 14, so .214.
            float x = i * w / 26f, s = .06f + ((i * 31) % 17) * .011f;
            paint.setColor(0xFF08111D);
            c.drawRect(x, horizon - s * h, x + w / 32f, horizon, paint);
            paint.setColor(i % 3 == 0 ? 0x884CCBFF : 0x445EA3BB);
            for (int j = 0; j < 4; j++) {
                float y = horizon - s * h + .012f * h + j * .023f * h;
                c.drawRect(x + .005f * w, y, x + .011f * w, y + .007f * h, paint);
            }
        }

        float roadNear = w * .47f, roadFar = w * .53f;
        paint.setColor(0xFF070A10);
        path.reset();
        path.moveTo(roadNear, horizon); path.lineTo(roadFar, horizon);
        path.lineTo(w, h); path.lineTo(0, h); path.close();
        c.drawPath(path, paint);

        paint.setStrokeWidth(Math.max(1, .0015f * w));
        for (int i = 0; i < 12; i++) { // faixas de reflexo avançando para o jogador
            // Each of the 12 stripes is offset by 1/12 and advances .8/12 per second, so a full
            // cycle takes 15 s. Squaring the progress bunches the stripes near the horizon and
            // speeds them up as they approach.
            float progress = ((i + t * .8f) % 12f) / 12f;
            float depth = progress * progress;
            float y = horizon + (h - horizon) * depth;
            paint.setColor(0x224FD9FF);
            // Each stripe's ends follow the road edges, from 47%/53% of the width at the horizon
            // out to the full width at the bottom.
            c.drawLine(w * (.47f - depth * .47f), y, w * (.53f + depth * .47f), y, paint);
        }
        for (int i = -2; i <= 2; i++) {
            // In Java, −1 % 2 is −1, so lines −1 and 1 are red and −2, 0 and 2 are cyan.
            paint.setColor(i % 2 == 0 ? 0x5554CFF7 : 0x33FF3C58);
            float x = w * .5f + i * w * .015f;
            c.drawLine(x, horizon, w * .5f + i * w * .33f, h, paint);
        }
        if (running) postInvalidateDelayed(33); // ~30 fps
    }
}
