package com.drarovex;

import android.app.Activity;
import android.util.Log;
import android.view.View;

/**
 * Activity events that the engine's Java side handles in one place.
 */
public class Lifecycle {
    private static final String TAG = "Lifecycle";

    /**
     * IMMERSIVE_STICKY lets a swipe show the bars for a moment without leaving full screen; the
     * LAYOUT flags keep the content's layout from shifting when they appear.
     */
    private static final int IMMERSIVE_FULL_SCREEN = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * A dialog's window takes the focus and with it the full screen, so the activity is put back
     * into immersive full screen when the focus returns.
     */
    public static void onActivityWindowFocusChanged(Activity activity, boolean hasFocus) {
        // Losing focus changes nothing, and a null activity is ignored.
        if (hasFocus && activity != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FULL_SCREEN);
        }
    }

    public static void onUncaughtJavaException(String crashData) {
        // Logged only, as an error.
        Log.e(TAG, "Crash report: " + crashData);
    }
}
