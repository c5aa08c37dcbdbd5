/*
 * Checks the activity on a landscape 640x360dp screen. Creating it publishes it through both
 * VerdeActivity and ContextHolder, and its container fills the display. Destroying it clears
 * VerdeActivity's reference. Regaining window focus turns immersive full screen back on.
 */
package com.drarovex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.DisplayMetrics;
import android.view.View;

import com.vallalix.android.pgcommon.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class VerdeActivityTest {
    @Test
    public void startsWithItsPrimaryContainerFillingTheScreen() {
        ActivityController<VerdeActivity> controller = Robolectric.buildActivity(VerdeActivity.class).setup();
        VerdeActivity activity = controller.get();
        assertSame(activity, VerdeActivity.getActivity());
        assertSame(activity, ContextHolder.getActivity());

        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // The container is the content view with the default match-parent layout, so after setup
        // its size equals the display's pixel size.
        assertEquals(screen.widthPixels, activity.primaryContainer().getWidth());
        assertEquals(screen.heightPixels, activity.primaryContainer().getHeight());

        controller.destroy();
        assertNull(VerdeActivity.getActivity());
    }

    @Test
    public void regainedFocusPutsTheActivityBackIntoImmersiveFullScreen() {
        VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // Losing focus leaves the flags as they were, because only gaining focus sets them.
        activity.onWindowFocusChanged(false);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        // Only the three flags that hide the bars and keep them hidden are masked and compared, so
        // other bits that the window sets do not affect the result.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }
}
