/*
 * Draws a two-state toggle with a rounded track and a round knob. A click flips the state, redraws
 * and notifies the listener, while setOn changes the state without notifying. Its size is always
 * 54×30dp, whatever the parent asks for.
 */
package com.quavatra.midnightclub3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Interruptor minimalista, focável e clicável. */
public class NeonSwitch extends View {
    public interface Listener { void onToggle(boolean on); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density;
    private Listener listener;
    private boolean on;

    public NeonSwitch(Context context, boolean on) {
        super(context);
        this.on = on;
        density = context.getResources().getDisplayMetrics().density;
        setFocusable(true);
        setClickable(true);
        // Reached through normal click handling, so touch and the keyboard both toggle the switch.
        setOnClickListener(v -> { this.on = !this.on; invalidate(); if (listener != null) listener.onToggle(this.on); });
    }

    public boolean isOn() { return on; }
    public void setListener(Listener listener) { this.listener = listener; }
    public void setOn(boolean value) { on = value; invalidate(); }

    @Override protected void onMeasure(int ws, int hs) {
        setMeasuredDimension(Math.round(54 * density), Math.round(30 * density));
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setColor(on ? 0xFF087E9A : 0xFF273442);
        // The track spans from 16% to 84% of the height, with 2px left free on each side.
        RectF track = new RectF(2, h * .16f, w - 2, h * .84f);
        canvas.drawRoundRect(track, h * .4f, h * .4f, paint);
        paint.setColor(on ? 0xFF54E4FF : 0xFFBAC5D4);
        // The knob sits half a height in from the active end; at 30dp, density 2, h=60 puts it at
        // x=30 or w−30.
        float cx = on ? w - h * .5f : h * .5f;
        canvas.drawCircle(cx, h * .5f, h * .35f, paint);
    }
}
