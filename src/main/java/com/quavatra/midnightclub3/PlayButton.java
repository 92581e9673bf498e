/*
 * Draws the main capsule button and animates it continuously while running is true. Each frame
 * stacks a pulsing halo, a bottom shadow, a gradient body, an outline, a top highlight, and an
 * arrow plus label centred together. A focus ring is added on top when focused. Touch handling
 * keeps a pressed flag that shrinks the capsule, and clicks only when the finger lifts inside the
 * view. setReady switches both the colours and the label.
 */
package com.quavatra.midnightclub3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/** Botão principal: cápsula com brilho pulsante, sombra, realce, texto e seta. */
public class PlayButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final Path path = new Path();
    private final float density;
    private final long start = System.nanoTime();
    private String label = "JOGAR";
    private boolean ready = true, pressed, running = true;

    public PlayButton(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        text.setTypeface(RacingStyle.black());
        text.setTextAlign(Paint.Align.CENTER);
        text.setLetterSpacing(.08f);
        setFocusable(true); setClickable(true);
    }

    /**
     * The fallback label is longer, which is why onDraw uses a smaller text ratio when not ready.
     */
    public void setReady(boolean value) { ready = value; label = value ? "JOGAR" : "ESCOLHER PASTA"; invalidate(); }
    public void setRunning(boolean value) { running = value; if (running) invalidate(); }

    @Override protected void onMeasure(int ws, int hs) {
        setMeasuredDimension(MeasureSpec.getSize(ws), Math.round(58 * density));
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight(), seconds = (System.nanoTime() - start) / 1e9f;
        // Swings between 0 and 1 about every 2.1 s (2π/3); the halo's fade factor therefore runs
        // from .25 to .5.
        float pulse = .5f + .5f * (float) Math.sin(seconds * 3.0f);
        float press = pressed ? 3 * density : 0;
        // When pressed, the sides and top move in 3dp but the bottom only .9dp, so the capsule
        // looks pushed down. The 6dp bottom margin leaves room for the 4dp shadow offset.
        r.set(4 * density + press, 4 * density + press, w - 4 * density - press, h - 6 * density - press * .3f);
        float radius = r.height() / 2f;
        paint.setColor(RacingStyle.fade(ready ? 0xFF29C9EF : 0xFFFF2E7E, pulse * .25f + .25f));
        c.drawRoundRect(r.left - 4 * density, r.top - 3 * density, r.right + 4 * density, r.bottom + 5 * density,
                radius + 4 * density, radius + 4 * density, paint);
        paint.setColor(0xFF4A1A00); // sombra inferior
        c.drawRoundRect(r.left, r.top + 4 * density, r.right, r.bottom + 4 * density, radius, radius, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(new LinearGradient(0, r.top, 0, r.bottom, ready ? new int[]{0xFFFFD36A, 0xFF29C9EF, 0xFFD84300}
                : new int[]{0xFFFF8FBE, 0xFFFF2E7E, 0xFF8E1BD0}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, radius, radius, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.2f * density); paint.setColor(0xFF3A1600);
        c.drawRoundRect(r, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x60FFFFFF);
        c.drawRoundRect(r.left + radius * .6f, r.top + 3 * density, r.right - radius * .6f, r.top + r.height() * .45f, radius, radius, paint);
        text.setTextSize(r.height() * (ready ? .46f : .36f));
        float tw = text.measureText(label), icon = r.height() * .3f, gap = icon * 1.6f;
        // The arrow and label are centred as one group, tw + gap wide. Example: a capsule 40px
        // high gives an icon of 12 and a gap of 19.2, with the text centred at startX + 19.2 +
        // tw/2.
        float startX = r.centerX() - (tw + gap) / 2f, cy = r.centerY();
        path.reset(); path.moveTo(startX, cy - icon * .6f); path.lineTo(startX + icon, cy); path.lineTo(startX, cy + icon * .6f); path.close();
        paint.setColor(0xFF06101A); c.drawPath(path, paint);
        text.setColor(0xFF06101A); c.drawText(label, startX + gap + tw / 2f, cy - (text.descent() + text.ascent()) / 2f, text);
        if (isFocused()) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2 * density); paint.setColor(0xFFFFFFFF); c.drawRoundRect(r.left - 3 * density, r.top - 3 * density, r.right + 3 * density, r.bottom + 3 * density, radius + 3 * density, radius + 3 * density, paint); paint.setStyle(Paint.Style.FILL); }
        // Frames are requested every vsync for as long as running is true, so setRunning(false) is
        // what stops the redraw loop.
        if (running) postInvalidateOnAnimation();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Returning true on ACTION_DOWN is required to receive the matching UP or CANCEL.
        if (e.getAction() == MotionEvent.ACTION_DOWN) { pressed = true; invalidate(); return true; }
        // A finger lifted outside the bounds clears the pressed look without clicking.
        if (e.getAction() == MotionEvent.ACTION_UP) { pressed = false; invalidate(); if (e.getX() >= 0 && e.getX() <= getWidth() && e.getY() >= 0 && e.getY() <= getHeight()) performClick(); return true; }
        if (e.getAction() == MotionEvent.ACTION_CANCEL) { pressed = false; invalidate(); return true; }
        return super.onTouchEvent(e);
    }
    @Override public boolean performClick() { return super.performClick(); }
}
