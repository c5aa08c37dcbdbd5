/*
 * Checks the loading and traveling screens inside a landscape activity by walking the view tree
 * that the screen adds to the activity's primary container. Each test builds a fresh activity and
 * screen, sets strings, runs a setup method and calls show, then advances the paused main looper
 * so posted animations and progress updates run. Helpers reach views by paths of child indexes and
 * render the last child to a bitmap to test the bar's fill colour. A shadow of ImageUtils makes
 * one asset fail to load, to check what the screen shows instead.
 */
package com.drarovex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovex.Screen;
import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class DragonsDroidLoadingScreenTest {
    /**
     * barFilledAt counts a pixel as filled only when it equals this colour exactly.
     */
    private static final int BAR_GREEN = Color.parseColor("#01B06F");

    private VerdeActivity activity;
    private DragonsDroidLoadingScreen screen;

    @Before
    public void startTheApp() {
        // setup() takes the activity through create, start and resume, so the primary container
        // exists before a screen is shown.
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        screen = new DragonsDroidLoadingScreen();
    }

    private static void idle(int milliseconds) {
        // The main looper is paused under Robolectric, so posted work runs only here; idleFor
        // moves its clock and runs every task due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private FrameLayout layout() {
        // The screen's root is the container's first child, which is why the tests after hide
        // expect the container to hold no children.
        return (FrameLayout) activity.primaryContainer().getChildAt(0);
    }

    /**
     * Each index goes one level down: child(layout(), 4, 1, 1) is the second child of the second
     * child of the fifth child. Every index but the last must reach a ViewGroup, or the cast
     * fails.
     */
    private static View child(View view, int... path) {
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** True where the progress bar's fill covers that fraction of the bar. */
    private boolean barFilledAt(float fraction) throws ReflectiveOperationException {
        // The layout's last child is the progress bar, which is rendered to a bitmap here.
        Bitmap bar = Screen.draw(child(layout(), layout().getChildCount() - 1));
        // The pixel is sampled on row 3: for a bar 400 pixels wide and a fraction of 0.2, x is 80.
        return bar.getPixel((int) (bar.getWidth() * fraction), 3) == BAR_GREEN;
    }

    @Test
    public void loadingScreenShowsTheTipAndAGrowingProgressBarUntilHidden() throws Exception {
        screen.setTipString("Feed your dragons before a long flight.");
        screen.setupAnimatedLoadingScreen();
        screen.show();
        screen.showProgressBar();
        screen.updateProgressBarWithText("Loading 25%", 0.25);
        // The idle lets the fill animation reach its target before any pixels are sampled.
        idle(600);

        // Background, both foregrounds, the dragon, the tip box and the progress bar.
        assertEquals(6, layout().getChildCount());
        assertEquals("Feed your dragons before a long flight.", text(child(layout(), 4, 1, 1)));
        assertEquals("Loading 25%", text(child(layout(), 5, 1)));
        // At 25% progress the fill covers the point at 0.2 but not the point at 0.3.
        assertTrue(barFilledAt(0.2f));
        assertFalse(barFilledAt(0.3f));

        screen.updateProgressBarWithText("Loading 75%", 0.75);
        idle(600);
        assertEquals("Loading 75%", text(child(layout(), 5, 1)));
        assertTrue(barFilledAt(0.7f));

        screen.hide();
        // The loading screen leaves the container at once on hide, with no idle needed.
        assertEquals(0, activity.primaryContainer().getChildCount());
    }

    @Test
    public void travelingScreenFliesTheRetinaDragonInAndOut() {
        screen.setTravelingString("Traveling");
        // True selects the retina frames, whose first frame is 192 pixels wide, against 96 in the
        // next test.
        screen.setupAnimatedTravelingScreen(true);
        screen.show();
        idle(600);

        View dragon = child(layout(), 1);
        AnimationDrawable frames = (AnimationDrawable) dragon.getBackground();
        // The frames on disk are 0001, 0003, 0005 and 0007; the loop stops at the first missing.
        assertEquals(4, frames.getNumberOfFrames());
        assertEquals(192, frames.getFrame(0).getIntrinsicWidth());
        assertTrue(frames.isRunning());
        assertEquals("Traveling", text(child(layout(), 2)));

        screen.hide();
        // The traveling screen leaves through an animation, so its root is removed only after the
        // looper moves 100 ms on.
        assertNotNull(dragon.getAnimation());
        idle(100);
        assertEquals(0, activity.primaryContainer().getChildCount());
        // Removing the screen also stops the frame animation.
        assertFalse(frames.isRunning());
    }

    @Test
    public void travelingScreenWithoutRetinaTakesTheSmallFramesAndATextSetLater() {
        screen.setupAnimatedTravelingScreen(false);
        // A text set after setup still reaches the shown label.
        screen.setTravelingString("Almost there");
        screen.show();

        AnimationDrawable frames = (AnimationDrawable) child(layout(), 1).getBackground();
        assertEquals(96, frames.getFrame(0).getIntrinsicWidth());
        assertEquals("Almost there", text(child(layout(), 2)));
    }

    @Test
    public void aTipSetAfterSetupReplacesTheShownOneAndTheBarWaitsForShow() {
        screen.setupAnimatedLoadingScreen();
        screen.show();
        View bar = child(layout(), 5);
        // The bar is in the layout from the start but stays invisible until showProgressBar.
        assertEquals(View.INVISIBLE, bar.getVisibility());

        screen.setTipString("Later tip");
        assertEquals("Later tip", text(child(layout(), 4, 1, 1)));
        screen.showProgressBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        screen.hideProgressBar();
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    /** The app's assets without the first foreground. */
    @Implements(ImageUtils.class)
    public static class WithoutForeground {
        @ForType(ImageUtils.class)
        interface ImageUtilsReflector {
            @Static
            @Direct
            Drawable Drawable(String fileName);
        }

        @Implementation
        public static Drawable Drawable(String fileName) throws IOException {
            // Only the first foreground fails; every other file goes through the real loader.
            if (fileName.equals("LoadScreenAssets_FG1.png")) {
                throw new FileNotFoundException(fileName);
            }
            return reflector(ImageUtilsReflector.class).Drawable(fileName);
        }
    }

    /**
     * The package is instrumented so that the shadow can replace ImageUtils' static method.
     */
    @Test
    @Config(instrumentedPackages = "com.drarovex.utils.ImageUtils", shadows = WithoutForeground.class)
    public void aMissingImageIsTransparentAndTheRestStillShows() {
        screen.setupAnimatedLoadingScreen();
        screen.show();

        ImageView foreground = (ImageView) child(layout(), 1);
        // The image that failed becomes a transparent ColorDrawable, while the second foreground
        // still loads its bitmap.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) foreground.getDrawable()).getColor());
        assertTrue(((ImageView) child(layout(), 2)).getDrawable() instanceof BitmapDrawable);
    }
}
