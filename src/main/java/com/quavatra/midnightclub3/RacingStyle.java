package com.quavatra.midnightclub3;

import android.content.Context;
import android.graphics.Typeface;

/** Tipografia e medidas compartilhadas pelas views. */
final class RacingStyle {
    private RacingStyle() {}

    static Typeface black() { return Typeface.create("sans-serif-black", Typeface.NORMAL); }
    static Typeface medium() { return Typeface.create("sans-serif-medium", Typeface.NORMAL); }

    /** The colour with its own alpha scaled by the factor: fade(0xFF29C9EF, .5f) is 0x8029C9EF. */
    static int fade(int color, float alpha) {
        return Math.round((color >>> 24) * alpha) << 24 | (color & 0xFFFFFF);
    }

    static float dp(Context context, float value) { return value * context.getResources().getDisplayMetrics().density; }
}
