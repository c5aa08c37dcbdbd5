/*
 * Builds PGDJavaCrashTests on a Robolectric-created VerdeActivity and checks that its two crash
 * methods throw a NullPointerException and a StackOverflowError.
 */
package com.vallalix.enginestarterapp;

import static org.junit.Assert.assertThrows;

import com.drarovex.activity.VerdeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The crash tests run on the UI thread, where the test calls them. */
@RunWith(RobolectricTestRunner.class)
public class PGDJavaCrashTestsTest {
    @Test
    public void theNullPointerAndStackOverflowTestsThrow() {
        // setup() takes the activity through create, start and resume before it is handed over.
        PGDJavaCrashTests crashTests = new PGDJavaCrashTests(Robolectric.buildActivity(VerdeActivity.class).setup().get());
        assertThrows(NullPointerException.class, crashTests::performNullPointerException);
        assertThrows(StackOverflowError.class, crashTests::attemptStackOverflowError);
    }
}
