/*
 * Tests DisplayLinkSource's thread with its two native calls replaced by a Robolectric shadow that
 * records them in static, thread-safe lists. A source with object 7 must start once and then
 * report frames about a 60 Hz vsync apart until it is invalidated. Object 0 must reach neither
 * native, and invalidating before start must keep nativeDoStart from running. The tests call
 * start, invalidate and join on the source directly.
 */
package com.drarovex.displaylinksource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drarovex.displaylinksource.DisplayLinkSource",
        shadows = DisplayLinkSourceTest.Engine.class)
public class DisplayLinkSourceTest {
    /** The engine's side of the two natives. */
    @Implements(DisplayLinkSource.class)
    public static class Engine {
        static final List<String> starts = new CopyOnWriteArrayList<>();
        static final List<Double> frames = new CopyOnWriteArrayList<>();

        @Implementation
        protected void nativeDoStart(int object) {
            starts.add("start " + object);
        }

        @Implementation
        protected void nativeDoFrame(int object, double deltaTime) {
            // Any object other than 7 is recorded as -1, so a frame sent with the wrong object
            // fails the delta check.
            frames.add(object == 7 ? deltaTime : -1);
        }
    }

    @Before
    public void clearCalls() {
        // The lists are static and outlive each test, so they are emptied before every test.
        Engine.starts.clear();
        Engine.frames.clear();
    }

    private static void waitForFrames(int count) throws InterruptedException {
        // Polls every 10 ms for at most 1000 rounds, about ten seconds, and returns without
        // failing, leaving any shortfall to the asserts that follow.
        for (int i = 0; i < 1000 && Engine.frames.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void forwardsEachFramesSecondsToTheEngineUntilInvalidated() throws Exception {
        assertTrue(DisplayLinkSource.isAvailable());
        DisplayLinkSource source = new DisplayLinkSource(7);
        source.start();
        waitForFrames(5);

        assertEquals(List.of("start 7"), Engine.starts);
        // The first frame follows the seed at once; each later one is a vsync apart. The pump
        // goes on adding frames, so a copy is read.
        for (double deltaTime : List.copyOf(Engine.frames).subList(1, 5)) {
            assertEquals(1 / 60.0, deltaTime, 0.002);
        }

        source.invalidate();
        source.join(5000);
        // Once join returns, a count that stays unchanged for another 100 ms shows that no frame
        // follows invalidate.
        int framesAtInvalidate = Engine.frames.size();
        Thread.sleep(100);
        assertEquals(framesAtInvalidate, Engine.frames.size());
    }

    @Test
    public void withoutAnObjectNothingReachesTheEngine() throws Exception {
        DisplayLinkSource source = new DisplayLinkSource(0);
        source.start();
        Thread.sleep(500);
        source.invalidate();
        source.join(5000);

        assertTrue(Engine.starts.isEmpty());
        assertTrue(Engine.frames.isEmpty());
    }

    @Test
    public void aSourceInvalidatedBeforeItRunsNeverStarts() throws Exception {
        DisplayLinkSource source = new DisplayLinkSource(7);
        source.invalidate();
        source.start();
        source.join(5000);

        assertTrue(Engine.starts.isEmpty());
    }
}
