package com.drarovex.mat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.drarovex.activity.VerdeActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The test plays the engine, which calls the shim from its GL thread; the tracker logs what it gets. */
@RunWith(RobolectricTestRunner.class)
public class MobileAppTrackerShimTest {
    private VerdeActivity activity;

    @Before
    public void startTheApp() {
        activity = Robolectric.buildActivity(VerdeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://invite/42"))).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    @After
    public void forgetTheAdvertisingId() {
        // Clearing the advertising id keeps it from reaching the next test.
        AdvertisingIdClient.setDeviceInfoForTest(null);
    }

    /** Runs the calls off the UI thread; they reach the tracker once the UI thread runs. */
    private static List<String> tracked(Runnable engine) throws Exception {
        ShadowLog.clear();
        Thread glThread = new Thread(engine);
        glThread.start();
        // Joining first ensures that every call has been made before the UI thread is idled.
        glThread.join();
        List<String> tracked = new ArrayList<>();
        // Idles the main looper 100 times with 10 ms sleeps, about one second in all, which gives
        // work posted from other threads time to arrive and run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Only the tracker's own lines are collected, and the shim's lines under its own tag are
        // left out.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileAppTracker")) {
            tracked.add(item.msg);
        }
        return tracked;
    }

    @Test
    public void eventsAndSettingsReachTheTrackerOnceInitialised() throws Exception {
        AdvertisingIdClient.setDeviceInfoForTest(new AdvertisingIdClient.Info("ad-5", true));
        assertEquals(List.of("init advertiserId=1234 conversionKey=key-9", "setExistingUser true",
                "setGoogleAdvertisingId ad-5 limitAdTracking=true"),
                tracked(() -> MobileAppTrackerShim.initializeWithMATAdvertiserId("1234", "key-9", true, activity)));

        // The resume call appears as the referral sources taken from the activity's intent data,
        // followed by a new session.
        assertEquals(List.of("measureSession", "measureAction level_up", "measureAction gems revenue=4.99 currency=USD",
                "measureAction gems revenue=9.99 currency=EUR refId=order-7", "setDebugMode true", "setAllowDuplicates false",
                "setSiteId site-3", "setUserId player-8", "setFacebookUserId fb-1",
                "setReferralSources package=null url=game://invite/42", "measureSession"), tracked(() -> {
                    MobileAppTrackerShim.measureSession();
                    MobileAppTrackerShim.measureAction("level_up");
                    MobileAppTrackerShim.measureAction("gems", 4.99f, "USD");
                    MobileAppTrackerShim.measureAction("gems", "order-7", 9.99f, "EUR");
                    MobileAppTrackerShim.setDebugMode(true);
                    MobileAppTrackerShim.setAllowDuplicateRequests(false);
                    MobileAppTrackerShim.setSiteId("site-3");
                    MobileAppTrackerShim.setUserId("player-8");
                    MobileAppTrackerShim.setFacebookUserId("fb-1");
                    MobileAppTrackerShim.resume();
                }));
    }

    @Test
    public void withoutAnAdvertisingIdTheTrackerGetsAndroidIdAndEarlyCallsAreLogged() throws Exception {
        // Clearing the static tracker makes the shim behave as if it had never been initialised.
        MobileAppTrackerShim.mobileAppTracker = null;
        assertTrue(tracked(MobileAppTrackerShim::measureSession).isEmpty());
        // Entry 1, the second line the shim logged under its tag, must report the
        // NullPointerException from the missing tracker.
        String logged = ShadowLog.getLogsForTag("MobileAppTrackerShim").get(1).msg;
        assertTrue(logged, logged.startsWith("Exception thrown: java.lang.NullPointerException"));

        assertEquals(List.of("init advertiserId=1234 conversionKey=key-9", "setAndroidId a1b2c3"),
                tracked(() -> MobileAppTrackerShim.initializeWithMATAdvertiserId("1234", "key-9", false, activity)));
    }
}
