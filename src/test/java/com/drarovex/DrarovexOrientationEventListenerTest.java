/*
 * Checks under Robolectric how the listener adjusts sensor angles. On a portrait-configured
 * device, readings pass through unchanged and unknown readings are dropped. On a
 * landscape-configured device whose display is not rotated, each reading is shifted by 270
 * degrees.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.OrientationEventListener;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrarovexOrientationEventListenerTest {
    /**
     * Feeds each reading straight to onOrientationChanged and collects, in order, whatever reaches
     * the abstract callback, so a dropped reading leaves no entry.
     */
    private static List<Integer> adjusted(int... readings) {
        List<Integer> angles = new ArrayList<>();
        DrarovexOrientationEventListener listener = new DrarovexOrientationEventListener(RuntimeEnvironment.getApplication()) {
            @Override
            public void onOrientationChangedWithCompatibilityAdjustments(int orientation) {
                angles.add(orientation);
            }
        };
        for (int reading : readings) {
            listener.onOrientationChanged(reading);
        }
        return angles;
    }

    @Test
    @Config(qualifiers = "port")
    public void aNaturallyPortraitDeviceHandsOnItsReadingsAndSkipsUnknownOnes() {
        assertEquals(List.of(0, 90, 270), adjusted(0, 90, OrientationEventListener.ORIENTATION_UNKNOWN, 270));
    }

    @Test
    @Config(qualifiers = "land")
    public void aNaturallyLandscapeDeviceReadsAsAPortraitOneTurnedToLandscape() {
        // A tablet held in its natural position: landscape, unrotated.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // Traced: (0+270)%360=270, (90+270)%360=0 and (180+270)%360=90. The shift applies because
        // the configuration is landscape while ROTATION_0 counts as not turned.
        assertEquals(List.of(270, 0, 90), adjusted(0, 90, 180));
    }
}
