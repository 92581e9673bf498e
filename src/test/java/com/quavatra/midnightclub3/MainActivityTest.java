package com.quavatra.midnightclub3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final Uri FOLDER = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AJogo");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() {
        System.setProperty("updater.api", "http://localhost:1"); // no release server here
        open();
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private SharedPreferences prefs() { return activity.getPreferences(Activity.MODE_PRIVATE); }

    static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(views(((ViewGroup) view).getChildAt(i)));
        return all;
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View v : views(activity.getWindow().getDecorView()))
            if (v instanceof TextView && v.isShown()) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    private <T extends View> T find(Class<T> type) {
        for (View v : views(activity.getWindow().getDecorView())) if (type.isInstance(v)) return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test public void screenOpensWithRoadPanelAndOverlay() {
        FrameLayout root = (FrameLayout) find(NightRoadView.class).getParent();
        assertTrue(root.getChildAt(0) instanceof NightRoadView);
        assertTrue(root.getChildAt(1) instanceof FitLayout);
        assertTrue(root.getChildAt(2) instanceof RacingFx);
        assertEquals(List.of("GRÁFICOS", "MOSTRAR FPS"), texts(activity));
        assertEquals(1, find(ChipGroup.class).selected());
        assertFalse(find(NeonSwitch.class).isOn());
    }

    @Test public void chipPickIsSavedPlaysBurstAndIsKeptOnNewStart() {
        ChipGroup chips = find(ChipGroup.class);
        RacingFx fx = find(RacingFx.class);
        shadowOf(fx).clearWasInvalidated();
        long now = SystemClock.uptimeMillis();
        chips.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, chips.chipCenterX(2), 5, 0));
        assertEquals(2, prefs().getInt("graphics", -1));
        assertTrue(shadowOf(fx).wasInvalidated());
        open();
        assertEquals(2, find(ChipGroup.class).selected());
    }

    @Test public void switchIsSaved() {
        find(NeonSwitch.class).performClick();
        assertTrue(prefs().getBoolean("fps", false));
        open();
        assertTrue(find(NeonSwitch.class).isOn());
    }

    @Test public void cancelledFolderPickChangesNothing() {
        find(PlayButton.class).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(prefs().getString("folder", null));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test public void pickedFolderIsKeptAndPlayHandsItOnWithTheSettings() {
        find(PlayButton.class).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FOLDER));
        assertEquals(FOLDER.toString(), prefs().getString("folder", null));
        assertEquals(FOLDER, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        find(NeonSwitch.class).performClick();
        find(PlayButton.class).performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(FOLDER, game.getData());
        assertEquals(1, game.getIntExtra("graphics", -1));
        assertTrue(game.getBooleanExtra("fps", false));
    }

    @Test public void pauseStopsTheAnimationsAndResumeRestartsThem() {
        View road = find(NightRoadView.class), play = find(PlayButton.class);
        controller.pause();
        assertFalse(redraws(road));
        assertFalse(redraws(play));
        controller.resume();
        assertTrue(redraws(road));
        assertTrue(redraws(play));
    }

    /** Draws the view once and tells whether it asks for its next frame. */
    private static boolean redraws(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(view).clearWasInvalidated();
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(view).wasInvalidated();
    }
}
