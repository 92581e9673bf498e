package com.quavatra.midnightclub3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tela inicial: estrada noturna, painel de ajustes, botão de jogar e o atualizador. */
public class MainActivity extends Activity {
    private static final int PICK_FOLDER = 1, MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    private SharedPreferences prefs;
    private NightRoadView road;
    private PlayButton play;
    private Updater updater;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getPreferences(MODE_PRIVATE);

        FrameLayout root = new FrameLayout(this);
        road = new NightRoadView(this);
        root.addView(road, new FrameLayout.LayoutParams(MATCH, MATCH));

        PanelDrawable frame = new PanelDrawable(getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(frame);
        int f = Math.round(frame.frame()), p = px(14);
        panel.setPadding(f + p, f + p, f + p, f + p);

        panel.addView(label("GRÁFICOS"));
        ChipGroup chips = new ChipGroup(this, new String[]{"BAIXO", "MÉDIO", "ALTO"}, prefs.getInt("graphics", 1));
        panel.addView(chips, spaced(8));

        LinearLayout fpsRow = new LinearLayout(this);
        fpsRow.setGravity(Gravity.CENTER_VERTICAL);
        fpsRow.addView(label("MOSTRAR FPS"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        NeonSwitch fps = new NeonSwitch(this, prefs.getBoolean("fps", false));
        fpsRow.addView(fps);
        panel.addView(fpsRow, spaced(14));

        play = new PlayButton(this);
        play.setReady(prefs.contains("folder"));
        panel.addView(play, spaced(16));

        FitLayout fit = new FitLayout(this);
        fit.setPadding(px(24), px(24), px(24), px(24));
        fit.addView(panel);
        root.addView(fit, new FrameLayout.LayoutParams(MATCH, MATCH));
        RacingFx fx = new RacingFx(this);
        root.addView(fx, new FrameLayout.LayoutParams(MATCH, MATCH));
        setContentView(root);

        chips.setListener(index -> {
            prefs.edit().putInt("graphics", index).apply();
            // The chip's place on screen: the panel is scaled from its top-left corner by FitLayout.
            int[] at = new int[2], base = new int[2];
            chips.getLocationInWindow(at);
            fx.getLocationInWindow(base);
            float scale = panel.getScaleX();
            fx.play(RacingFx.Fx.NITRO, at[0] - base[0] + chips.chipCenterX(index) * scale,
                    at[1] - base[1] + chips.getHeight() * scale / 2);
        });
        fps.setListener(on -> prefs.edit().putBoolean("fps", on).apply());
        play.setOnClickListener(v -> {
            String folder = prefs.getString("folder", null);
            if (folder == null) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
                return;
            }
            startActivity(new Intent(this, GameActivity.class).setData(Uri.parse(folder))
                    .putExtra("graphics", prefs.getInt("graphics", 1))
                    .putExtra("fps", prefs.getBoolean("fps", false)));
        });

        updater = new Updater(this, root);
        updater.check();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_FOLDER || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri folder = data.getData();
        getContentResolver().takePersistableUriPermission(folder, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        prefs.edit().putString("folder", folder.toString()).apply();
        play.setReady(true);
    }

    @Override protected void onResume() {
        super.onResume();
        road.setRunning(true);
        play.setRunning(true);
        updater.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
        road.setRunning(false);
        play.setRunning(false);
    }

    @Override protected void onDestroy() {
        updater.release();
        super.onDestroy();
    }

    private int px(float value) { return Math.round(RacingStyle.dp(this, value)); }

    private TextView label(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTypeface(RacingStyle.black());
        label.setTextColor(0xFFF3F8FF);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setLetterSpacing(0.08f);
        label.setShadowLayer(RacingStyle.dp(this, 2), 0, RacingStyle.dp(this, 1), 0xFF000000);
        return label;
    }

    private LinearLayout.LayoutParams spaced(float top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = px(top);
        return lp;
    }
}
