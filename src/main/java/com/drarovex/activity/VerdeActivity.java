package com.drarovex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.drarovex.Lifecycle;
import com.vallalix.android.pgcommon.PGDJavaUtility;

/**
 * The game's activity: it shows one full-screen container that the engine's views go into.
 */
public class VerdeActivity extends Activity {
    private static VerdeActivity sActivity;

    private FrameLayout mPrimaryContainer;

    /**
     * The running activity, or null once it has been destroyed.
     */
    public static VerdeActivity getActivity() {
        return sActivity;
    }

    public FrameLayout primaryContainer() {
        return mPrimaryContainer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published at creation so static callers such as ImageUtils can reach the running
        // activity.
        sActivity = this;
        mPrimaryContainer = new FrameLayout(this);
        setContentView(mPrimaryContainer);
        PGDJavaUtility.setContext(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus puts the activity back into immersive full screen.
        Lifecycle.onActivityWindowFocusChanged(this, hasFocus);
    }

    @Override
    protected void onDestroy() {
        // Cleared only while it still points at this instance, so destroying an older instance
        // never clears a newer one.
        if (sActivity == this) {
            sActivity = null;
        }
        super.onDestroy();
    }
}
