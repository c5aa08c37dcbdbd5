/*
 * Checks PGDBilling's promo-eligibility and subscription-availability requests end to end under
 * Robolectric. The test's Engine subclass is registered as the singleton and records each answer
 * as one line of text. startTheApp clears the static billing helper, then sets the context and the
 * singleton, so every test makes its own helper setup; a test needing a second fresh start calls
 * it again. installStoreService makes a store service bindable with the binder a test supplies,
 * and answers() idles the main looper until enough answers exist. The last test checks IabHelper's
 * result texts and success rules directly.
 */
package com.vallalix.android.store.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.StoreBillingStandIn;
import com.drarovex.activity.VerdeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The test plays the engine: its own PGDBilling receives the answers. The store's billing
 * services exist only where a test registers them.
 */
@RunWith(RobolectricTestRunner.class)
public class PGDBillingTest {
    static class Engine extends PGDBilling {
        /**
         * A copy-on-write list lets answers() read the list while callbacks add to it.
         */
        final List<String> answers = new CopyOnWriteArrayList<>();

        @Override
        public void onPromoEligibleKnown(boolean eligible, int response, String message) {
            answers.add("promo " + eligible + " " + response + " " + message);
        }

        @Override
        public void onSubscriptionAvailabilityKnown(boolean availability, int response, String message) {
            answers.add("subscriptions " + availability + " " + response + " " + message);
        }
    }

    /**
     * Bind actions for the two store services. Each test installs only the services it wants
     * present.
     */
    private static final String IN_APP_BILLING = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String MARKET_BILLING = "com.android.vending.billing.MarketBillingService.BIND";

    private final Engine engine = new Engine();
    private Application app;

    @Before
    public void startTheApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(VerdeActivity.class).setup();
        // A fresh game process: no billing helper yet.
        Field helper = PGDBilling.class.getDeclaredField("iabHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        PGDBilling.setContext(app);
        PGDBilling.setSingleton(engine);
    }

    /** The store's billing service for that action, installed on the device. */
    private void installStoreService(String action, IBinder binder) {
        // The intent is scoped to the store package. The ResolveInfo lets the package manager find
        // the service, and the bind registration makes bindService hand the given binder to the
        // helper's connection.
        Intent intent = new Intent(action).setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = action;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", action), binder);
    }

    private List<String> answers(int count) throws InterruptedException {
        // Each round idles the main looper and sleeps 10 ms, up to 500 rounds, until count answers
        // exist. The list is returned either way, so a shortfall shows up in the caller's
        // assertion.
        for (int i = 0; i < 500 && engine.answers.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return engine.answers;
    }

    @Test
    public void withoutAStoreBothAnswerUnavailable() throws Exception {
        // With neither service installed, setup fails with code 3, and the promo answer carries
        // the helper's text plus 3:Billing Unavailable. The subscription answer is simply false,
        // with code 0 and no message.
        PGDBilling.requestPromoEligible();
        PGDBilling.requestSubscriptionsAvailablityOnDevice();
        assertEquals(List.of(
                "promo false 3 IAB init failed or not complete; could not check eligibility (response: 3:Billing Unavailable)",
                "subscriptions false 0 null"), answers(2));
    }

    @Test
    public void theStoresServicesAnswerThroughTheirBinders() throws Exception {
        installStoreService(IN_APP_BILLING, new StoreBillingStandIn.InAppBilling());
        installStoreService(MARKET_BILLING, new StoreBillingStandIn.MarketBilling());
        // With the plain InAppBilling binder, the promo answer is not eligible with code 0. With
        // the MarketBilling binder, subscriptions are reported available.
        PGDBilling.requestPromoEligible();
        assertEquals(List.of("promo false 0 null"), answers(1));
        PGDBilling.requestSubscriptionsAvailablityOnDevice();
        assertEquals("subscriptions true 0 null", answers(2).get(1));
    }

    @Test
    public void aSecondPromoRequestWithinAMinuteIsThrottledAndKeepsTheAnswer() throws Exception {
        installStoreService(IN_APP_BILLING, new StoreBillingStandIn.InAppBilling() {
            @Override
            public int isPromoEligible(int apiVersion, String packageName, String type) {
                // Answering eligible makes the answers true, which shows that the throttled second
                // request reuses the stored result.
                return IabHelper.BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE;
            }
        });
        PGDBilling.requestPromoEligible();
        answers(1);
        // At 30 s the second request falls inside the one-minute window and is answered with the
        // stored result. After 61 s in all, the helper checks again, as its first new log line
        // shows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        PGDBilling.requestPromoEligible();
        assertEquals(List.of("promo true 0 null", "promo true 0 null"), answers(2));
        ShadowLog.clear();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        PGDBilling.requestPromoEligible();
        answers(3);
        assertEquals("Checking for promo eligibility", ShadowLog.getLogsForTag(IabHelper.TAG).get(0).msg);
    }

    @Test
    public void aRemoteExceptionAndAVanishedServiceReportTheirCodes() throws Exception {
        installStoreService(IN_APP_BILLING, new StoreBillingStandIn.InAppBilling() {
            @Override
            public int isPromoEligible(int apiVersion, String packageName, String type) throws RemoteException {
                // A RemoteException from the store becomes code -1001, with the exception's text
                // at the start of the message.
                throw new RemoteException("store process died");
            }
        });
        PGDBilling.requestPromoEligible();
        assertEquals("promo false -1001 android.os.RemoteException: store process died (response: -1001:Remote exception during initialization)",
                answers(1).get(0));

        // Running startTheApp again clears the helper, so the second case sets up afresh. The same
        // Engine keeps its answers, hence index 1 below.
        startTheApp();
        installStoreService(IN_APP_BILLING, new StoreBillingStandIn.InAppBilling() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                // The store goes away right after it has answered the setup.
                for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                    connection.onServiceDisconnected(null);
                }
                return super.isBillingSupported(apiVersion, packageName, type);
            }
        });
        PGDBilling.requestPromoEligible();
        assertEquals("promo false -1014 inAppBillingService disappeared (response: -1014:Service Missing)", answers(2).get(1));
    }

    @Test
    public void subscriptionsFollowTheStoresAnswer() throws Exception {
        installStoreService(MARKET_BILLING, new StoreBillingStandIn.MarketBilling() {
            @Override
            public Bundle sendBillingRequest(Bundle request) throws RemoteException {
                Bundle response = super.sendBillingRequest(request);
                // Only the response code changes. BILLING_UNAVAILABLE turns availability to false,
                // still with code 0 and no message.
                response.putInt(IabHelper.BILLING_RESPONSE_RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return response;
            }
        });
        PGDBilling.requestSubscriptionsAvailablityOnDevice();
        assertEquals(List.of("subscriptions false 0 null"), answers(1));
    }

    @Test
    public void resultsDescribeStoreHelperAndUnknownCodes() {
        // A blank message yields just code:description, and any other message is followed by
        // (response: code:description). Codes outside the tables read Unknown, except -1015, which
        // reads Unknown IAB Helper Error. Codes 9 and 10 both count as success but only 9 as promo
        // eligible, while 3 is a failure.
        assertEquals("3:Billing Unavailable", new IabHelper.IabResult(3, " ").getMessage());
        assertEquals("Setup (response: 10:NOT Promo Eligible)", new IabHelper.IabResult(10, "Setup").getMessage());
        assertEquals("-1013:Request Throttled", IabHelper.getResponseDesc(-1013));
        assertEquals(List.of("42:Unknown", "-1:Unknown", "-1015:Unknown IAB Helper Error"), List.of(
                IabHelper.getResponseDesc(42), IabHelper.getResponseDesc(-1), IabHelper.getResponseDesc(-1015)));
        assertTrue(new IabHelper.IabResult(9, null).isSuccess() && new IabHelper.IabResult(9, null).isPromoEligible());
        assertTrue(new IabHelper.IabResult(10, null).isSuccess());
        assertEquals(false, new IabHelper.IabResult(3, null).isSuccess());
    }
}
