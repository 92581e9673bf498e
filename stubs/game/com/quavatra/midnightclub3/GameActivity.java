/*
 * Stand-in for the game engine that the launcher hands off to; the engine itself is not part of this
 * code. It only shows the folder and the settings that MainActivity handed it.
 */
package com.quavatra.midnightclub3;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView text = new TextView(this);
        text.setText("Pasta: " + getIntent().getData()
                + "\nGráficos: " + getIntent().getIntExtra("graphics", 1)
                + "\nMostrar FPS: " + getIntent().getBooleanExtra("fps", false));
        setContentView(text);
    }
}
