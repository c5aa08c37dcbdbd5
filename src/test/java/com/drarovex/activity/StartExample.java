package com.drarovex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarovex.Screen;
import com.drarovex.ui.DragonsDroidLoadingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Starts the app on a landscape phone screen and does the engine's part at start-up: the loading
 * screen with a tip and a progress bar. Saves a screenshot under target/ and prints its path.
 * Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartExample {
    @Test
    public void start() throws Exception {
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views are laid out and can be drawn.
        VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();

        DragonsDroidLoadingScreen loadingScreen = new DragonsDroidLoadingScreen();
        loadingScreen.setTipString("Tip: a well-fed dragon flies farther.");
        loadingScreen.setupAnimatedLoadingScreen();
        loadingScreen.show();
        loadingScreen.showProgressBar();
        loadingScreen.updateProgressBarWithText("Downloading 40%", 0.4);
        // Moves the main looper's clock on by one second, running the work due in that time, so
        // animations are caught mid-run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The decor view is drawn so the whole window is in the picture; native graphics mode
        // makes the drawing produce real pixels.
        System.out.println("Screenshot: " + Screen.save(Screen.draw(activity.getWindow().getDecorView()), "start.png"));
    }
}
