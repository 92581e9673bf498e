/*
 * Fits the first child into the available height by shrinking it, never below half size. The child
 * is first measured at the full width with no height limit. If it is too tall, it is measured
 * again at a wider width, so that after scaling it still spans the full width. onLayout then
 * applies that scale from the top-left corner and centres the result vertically.
 */
package com.quavatra.midnightclub3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Escala o primeiro filho para caber na altura disponível, mantendo a largura e centralizando na vertical. */
public class FitLayout extends ViewGroup {
    /**
     * Written by onMeasure and read by onLayout, so a layout pass always uses the scale from the
     * last measure.
     */
    private float scale = 1f;

    public FitLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        View child = getChildAt(0);
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        int availableW = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int availableH = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        if (child == null || child.getVisibility() == GONE) { setMeasuredDimension(width, height); return; }

        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(MeasureSpec.makeMeasureSpec(availableW, MeasureSpec.EXACTLY), unspecified);
        int natural = child.getMeasuredHeight();
        scale = 1f;
        // The width changes on each pass, so the height can change too; the loop allows up to four
        // passes and 1px of slack. Example: 400×600 available, natural height 800 gives scale .75
        // and a new width of 533; a new height of 700 × .75 = 525 fits, so the loop stops.
        for (int i = 0; i < 4 && availableH > 0 && natural * scale > availableH + 1; i++) {
            scale = Math.max(.5f, availableH / (float) natural);
            child.measure(MeasureSpec.makeMeasureSpec(Math.round(availableW / scale), MeasureSpec.EXACTLY), unspecified);
            natural = child.getMeasuredHeight();
        }
        // With a zero height spec, availableH is 0, the loop is skipped and the view takes the
        // child's height.
        setMeasuredDimension(width, height > 0 ? height : Math.round(child.getMeasuredHeight() * scale));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child == null) return;
        int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
        child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        child.setPivotX(0); child.setPivotY(0);
        child.setScaleX(scale); child.setScaleY(scale);
        // Clamped at 0, so a child still too tall at half scale is pinned to the top.
        child.setTranslationY(Math.max(0, (b - t - getPaddingTop() - getPaddingBottom() - h * scale) / 2f));
    }
}
