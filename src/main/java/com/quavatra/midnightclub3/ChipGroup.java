/*
 * Draws a row of equal-width choice chips and tracks one selected index. A lifted touch and the
 * left/right D-pad keys both go through pick, which changes the selection, starts a short pulse
 * and notifies the listener. onDraw, onTouchEvent and chipCenterX each work out the same layout:
 * chip width is (view width − 5dp × (n − 1)) / n, with 5dp gaps between chips, so all three must
 * change together.
 */
package com.quavatra.midnightclub3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/** Chips de escolha: gradiente no selecionado, brilho superior e pulso ao escolher. */
public class ChipGroup extends View {
    public interface Listener { void onChoose(int index); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final String[] names;
    private final float density;
    private int selected;
    /**
     * Set only by pick when the selection changes; it stays 0 before that, so no pulse plays at
     * first, and setSelected never starts one.
     */
    private long pickedAt;
    private Listener listener;

    public ChipGroup(Context context, String[] names, int selected) {
        super(context);
        this.names = names;
        this.selected = selected;
        density = context.getResources().getDisplayMetrics().density;
        text.setTypeface(RacingStyle.black());
        text.setTextAlign(Paint.Align.CENTER);
        setFocusable(true);
        setMinimumHeight(Math.round(34 * density));
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public void setSelected(int selected) { this.selected = selected; invalidate(); }
    public int selected() { return selected; }
    /**
     * Example: width 300px, density 2 and three names give a gap of 10 and a chip width of 93.33,
     * so chip 1 is centred at 103.33 + 46.67 = 150.
     */
    public float chipCenterX(int i) { float w = (getWidth() - 5 * density * (names.length - 1)) / names.length; return i * (w + 5 * density) + w / 2; }

    @Override protected void onMeasure(int ws, int hs) {
        setMeasuredDimension(View.MeasureSpec.getSize(ws), Math.round(34 * density));
    }

    @Override protected void onDraw(Canvas c) {
        int n = names.length;
        float gap = 5 * density, w = (getWidth() - gap * (n - 1)) / n, h = getHeight();
        // Falls from 1 to 0 over the 260 ms after a pick. sin(pulse·π) is 0 at both ends, so the
        // selected chip grows to 1.07× about 130 ms in and then settles back.
        float pulse = Math.max(0, 1f - (System.currentTimeMillis() - pickedAt) / 260f);
        for (int i = 0; i < n; i++) {
            boolean on = i == selected;
            float k = on ? 1f + 0.07f * (float) Math.sin(pulse * Math.PI) : 1f;
            float cx = i * (w + gap) + w / 2, cy = h / 2;
            // The chip is scaled about its centre and trimmed by one dp at the top and bottom.
            r.set(cx - w / 2 * k, cy - h / 2 * k + density, cx + w / 2 * k, cy + h / 2 * k - density);
            float radius = r.height() / 2;
            if (on) {
                paint.setColor(0xFFFFFFFF);
                paint.setShader(new LinearGradient(0, r.top, 0, r.bottom,
                        new int[]{0xFF9BEAFF, 0xFF29C9EF, 0xFF087EA4}, null, Shader.TileMode.CLAMP));
                c.drawRoundRect(r, radius, radius, paint); paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * density);
                paint.setColor(0xFF7A2A00); c.drawRoundRect(r, radius, radius, paint);
                paint.setStyle(Paint.Style.FILL); paint.setColor(0x55FFFFFF);
                c.drawRoundRect(r.left + radius * 0.5f, r.top + 2 * density, r.right - radius * 0.5f, r.top + r.height() * 0.42f, radius, radius, paint);
            } else {
                paint.setColor(0xCC1C1028); c.drawRoundRect(r, radius, radius, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f * density);
                paint.setColor(isFocused() ? 0xFFFFC93C : 0x55FFD9A0); c.drawRoundRect(r, radius, radius, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            text.setTextSize(12 * density);
            float tw = text.measureText(names[i]);
            // A long label shrinks in proportion to fit inside 5dp of padding on each side. For
            // example, with 73.33px of room, a label 100px wide at 24px becomes 17.6px.
            if (tw > w - 10 * density) text.setTextSize(12 * density * ((w - 10 * density) / tw));
            text.setColor(on ? 0xFF06101A : 0xFFC3D4E4);
            // ascent is negative, so subtracting the mean of descent and ascent centres the glyphs
            // vertically on cy.
            c.drawText(names[i], cx, cy - (text.descent() + text.ascent()) / 2f, text);
        }
        // Frames are requested only while the pulse is still running.
        if (pulse > 0) postInvalidateOnAnimation();
    }

    private void pick(int i) {
        if (i < 0 || i >= names.length) return;
        if (i != selected) { selected = i; pickedAt = System.currentTimeMillis(); invalidate(); }
        // The listener fires even when the chosen chip was already selected.
        if (listener != null) listener.onChoose(i);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            float gap = 5 * density, w = (getWidth() - gap * (names.length - 1)) / names.length;
            // A tap in a gap counts for the chip to its left, and the min keeps a tap at the far
            // right edge on the last chip.
            pick(Math.min(names.length - 1, (int) (e.getX() / (w + gap))));
        }
        // Every event is consumed, which is what lets ACTION_UP reach this view after ACTION_DOWN.
        return true;
    }

    @Override public boolean onKeyDown(int key, KeyEvent e) {
        if (key == KeyEvent.KEYCODE_DPAD_LEFT && selected > 0) { pick(selected - 1); return true; }
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT && selected < names.length - 1) { pick(selected + 1); return true; }
        return super.onKeyDown(key, e);
    }

    /**
     * The unselected border colour depends on focus, so a change of focus needs a redraw.
     */
    @Override protected void onFocusChanged(boolean gain, int dir, Rect prev) { super.onFocusChanged(gain, dir, prev); invalidate(); }
}
