package com.quavatra.midnightclub3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static MotionEvent touch(int action, float x, float y) { return MotionEvent.obtain(0, 0, action, x, y, 0); }

    @Test public void chipTapsMapToChipsAndGapsGoLeft() {
        // Width 300 at density 1: chips of 96.7 with 5px gaps, starting at 0, 101.7 and 203.3.
        ChipGroup chips = new ChipGroup(context, new String[]{"BAIXO", "MÉDIO", "ALTO"}, 0);
        chips.layout(0, 0, 300, 34);
        List<Integer> picked = new ArrayList<>();
        chips.setListener(picked::add);
        for (float x : new float[]{chips.chipCenterX(1), 99, 250, 320}) chips.onTouchEvent(touch(MotionEvent.ACTION_UP, x, 10));
        assertEquals(List.of(1, 0, 2, 2), picked);
        assertEquals(150, chips.chipCenterX(1), 0.01);
    }

    @Test public void dpadMovesTheChoiceAndLetsFocusLeaveAtEitherEnd() {
        ChipGroup chips = new ChipGroup(context, new String[]{"BAIXO", "MÉDIO", "ALTO"}, 0);
        KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(chips.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left));
        assertEquals(0, chips.selected());
        assertTrue(chips.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right));
        assertTrue(chips.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right));
        assertEquals(2, chips.selected());
        assertFalse(chips.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right));
        assertEquals(2, chips.selected());
    }

    @Test public void playButtonClicksOnlyOnReleaseInsideItsBounds() {
        PlayButton play = new PlayButton(context);
        play.layout(0, 0, 200, 58);
        int[] clicks = {0};
        play.setOnClickListener(v -> clicks[0]++);
        play.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 20));
        play.onTouchEvent(touch(MotionEvent.ACTION_UP, 250, 20));
        assertEquals(0, clicks[0]);
        play.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 20));
        play.onTouchEvent(touch(MotionEvent.ACTION_UP, 199, 57));
        assertEquals(1, clicks[0]);
    }

    @Test public void switchClickFlipsAndReportsTheNewStateButSetOnDoesNot() {
        NeonSwitch neon = new NeonSwitch(context, false);
        List<Boolean> told = new ArrayList<>();
        neon.setListener(told::add);
        neon.performClick();
        assertTrue(neon.isOn());
        neon.setOn(false);
        neon.performClick();
        assertEquals(List.of(true, true), told);
    }

    @Test public void fitLayoutScalesTallContentDownToHalfAtMost() {
        for (int[] c : new int[][]{{800, 50}, {2000, 50}, {300, 100}}) { // content height, expected scale in %
            FitLayout fit = new FitLayout(context);
            View content = new View(context);
            content.setMinimumHeight(c[0]);
            fit.addView(content);
            fit.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            fit.layout(0, 0, 400, 400);
            assertEquals(c[1] / 100f, content.getScaleY(), 0.001);
            assertEquals(Math.round(400 * 100f / c[1]), content.getMeasuredWidth());
            assertEquals(Math.max(0, (400 - c[0] * c[1] / 100f) / 2), content.getTranslationY(), 0.5);
        }
    }

    @Test public void versionsCompareByTheirDottedNumbers() {
        assertEquals(1, Updater.compare("v1.10.0", "1.9.4"));
        assertEquals(-1, Updater.compare("1.2", "1.2.1"));
        assertEquals(0, Updater.compare("v1.2", "1.2.0"));
        assertEquals(0, Updater.compare("beta", "0"));
    }
}
