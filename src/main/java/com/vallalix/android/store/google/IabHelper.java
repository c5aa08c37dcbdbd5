/*
 * Brokers two queries against the Play Store billing services: promo eligibility over the v4
 * in-app billing interface and subscription support over the older market billing interface. For
 * eligibility, requestEligibility first binds the in-app service through initializeService. The
 * connection callback checks v4 support and records the outcome in serviceAvailability via
 * onSetupFinished. The request then runs again and, if setup succeeded, queries eligibility on a
 * worker thread, caching the answer in promoSupport and limiting repeat queries to one per minute.
 * Subscription availability binds a fresh market service connection per call and keeps no state.
 */
package com.vallalix.android.store.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IMarketBillingService;
import com.vallalix.android.pgcommon.PGLog;

/**
 * This class brokers In-App Billing operations with the Google Play Store.
 */
public class IabHelper {
    // shared keys
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    /**
     * Codes returned by the billing service itself; getResponseDesc turns 0 through 10 into text
     * by using the code as an array index.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** Error code reported for failures of the market billing service */
    public static final int M_BILLING_SERVICE_UNAVAILABLE = -1;

    public static final int RESULT_OK = 0;

    // google-defined error codes
    public static final int BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE = 9;
    public static final int BILLING_RESPONSE_RESULT_PROMO_NOT_ELIGIBLE = 10;

    // IAB Helper error codes
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    public static final int IABHELPER_NOT_INITIALIZED = -1011;
    public static final int IABHELPER_INITIALIZING = -1012;
    public static final int IABHELPER_REQUEST_THROTTLED = -1013;
    public static final int IABHELPER_SERVICE_MISSING = -1014;

    /**
     * Minimum gap, in elapsedRealtime milliseconds, between promo eligibility queries once a
     * result has been recorded.
     */
    private static final long PROMO_REQUEST_THROTTLE = 60000; // 1min

    /**
     * Bound v4 service proxy; set in onServiceConnected and cleared on disconnect, so the worker
     * thread in requestEligibility can find it null.
     */
    private IInAppBillingService inAppBillingService;

    public static final String TAG = "IabHelper";

    /** Result of a billing / verification action. */
    public static class IabResult {
        int mResponse;
        String mMessage;

        /**
         * An empty or blank message is replaced by the code's description; otherwise the
         * description is appended, e.g. message "x" with response 7 gives "x (response: 7:Item
         * Already Owned)".
         */
        public IabResult(int response, String message) {
            mResponse = response;
            if (message == null || message.trim().length() == 0) {
                mMessage = getResponseDesc(response);
            }
            else {
                mMessage = message + " (response: " + getResponseDesc(response) + ")";
            }
        }
        public int getResponse() { return mResponse; }
        public String getMessage() { return mMessage; }
        /**
         * Promo answers 9 and 10 count as success alongside 0 because they are valid replies to
         * the eligibility query.
         */
        public boolean isSuccess() {
            switch (mResponse) {
                case RESULT_OK:
                case BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE:
                case BILLING_RESPONSE_RESULT_PROMO_NOT_ELIGIBLE:
                    return true;
                default:
                    return false;
            }
        }
        public boolean isPromoEligible() {
            return mResponse == BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE;
        }
        @Override
        public String toString() { return "IabResult: "  + getMessage(); }
    }

    // Easy lookup for debugging
    public static String getResponseDesc(int code) {
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/" +
                             "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned/9:Promo Eligible/10:NOT Promo Eligible").split("/");
        String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/" +
                                   "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/" +
                                   "-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt/-1011:Not Initialized/" +
                                   "-1012:Initializing/-1013:Request Throttled/-1014:Service Missing").split("/");

        String result;
        // Codes at or below -1000 index the helper table by their distance from the base, e.g.
        // -1013 gives index 13, "-1013:Request Throttled"; other codes index the service table
        // directly, so 7 gives "7:Item Already Owned" and -1 falls outside it and yields
        // "-1:Unknown".
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            result = (index >= 0 && index < iabhelper_msgs.length) ? iabhelper_msgs[index] : String.valueOf(code) + ":Unknown IAB Helper Error";
        } else {
            result = (code >= 0 && code < iab_msgs.length) ? iab_msgs[code] : String.valueOf(code) + ":Unknown";
        }
        return result;
    }

    public static interface IabSetupListener {
        public void onIabSetupFinished(IabResult result);
    }

    public static interface PromoEligibilityListener {
        public void onPromoEligibility(IabResult result, Boolean promo_eligible);
    }

    public static interface SubscriptionAvailabilityListener {
        public void onSubscriptionAvailability(IabResult result, Boolean subscription_available);
    }

    /**
     * Setup state: IABHELPER_NOT_INITIALIZED before binding or after a disconnect,
     * IABHELPER_INITIALIZING while the bind is pending, then whatever code setup reported;
     * eligibility queries run only when it equals BILLING_RESPONSE_RESULT_OK.
     */
    private int serviceAvailability;
    /**
     * elapsedRealtime at the start of the last eligibility query, compared against
     * PROMO_REQUEST_THROTTLE.
     */
    private long lastPromoRequest;
    /**
     * Last real eligibility result code (9 or 10 on a definite answer, otherwise an error), or
     * IABHELPER_NOT_INITIALIZED before any query; throttled outcomes never overwrite it.
     */
    private int promoSupport;

    private Context context;

    public IabHelper(Context context) {
        mBillingService = null;
        serviceAvailability = IABHELPER_NOT_INITIALIZED;
        lastPromoRequest = 0;
        promoSupport = IABHELPER_NOT_INITIALIZED;

        this.context = context;
    }

    /**
     * When setup has not started, the request is deferred until setup finishes, and then this
     * method runs again against the recorded setup result.
     */
    public void requestEligibility(final PromoEligibilityListener listener) {
        if (serviceAvailability == IABHELPER_NOT_INITIALIZED) {
            initializeService(new IabSetupListener(){
                @Override
                public void onIabSetupFinished(IabResult result) {
                    requestEligibility(listener);
                }
            });
            return;
        } else if (serviceAvailability != BILLING_RESPONSE_RESULT_OK) {
            // Any setup outcome other than OK, including a bind still pending, is reported as
            // billing unavailable without querying.
            onEligibilityFinished(listener, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB init failed or not complete; could not check eligibility");
            return;
        }

        // The binder call runs on its own thread, so this listener is invoked from that worker
        // thread, while the early-exit paths call the listener synchronously on the caller's
        // thread.
        Thread thread = new Thread() {
            public void run() {
                PGLog.log(TAG, "Checking for promo eligibility");

                String packageName = context.getPackageName();
                try {
                    // Stamped before the call so the throttle window starts even if the call
                    // throws.
                    lastPromoRequest = SystemClock.elapsedRealtime();

                    int response = inAppBillingService.isPromoEligible(4, packageName, ITEM_TYPE_INAPP);

                    onEligibilityFinished(listener, response, "Promo Eligibility Response");
                } catch (RemoteException e) {
                    onEligibilityFinished(listener, IABHELPER_REMOTE_EXCEPTION, e.toString());
                } catch (NullPointerException e) {
                    // Reached when a disconnect cleared inAppBillingService before this thread
                    // read it.
                    onEligibilityFinished(listener, IABHELPER_SERVICE_MISSING, "inAppBillingService disappeared");
                }

                PGLog.logf(TAG, "Promo eligibility known for %s: %s", packageName, isPromoEligible());
            }
        };

        // The first query always runs; after a result is recorded, a query at 100000 ms blocks
        // further calls until 160000 ms, and blocked calls get IABHELPER_REQUEST_THROTTLED while
        // isPromoEligible still returns the cached answer.
        if (promoSupport == IABHELPER_NOT_INITIALIZED) {
            thread.start();
        } else if (SystemClock.elapsedRealtime() >= lastPromoRequest + PROMO_REQUEST_THROTTLE) {
            thread.start();
        } else {
            onEligibilityFinished(listener, IABHELPER_REQUEST_THROTTLED, "Request ignored due to recent request failure");
        }
    }

    /**
     * Records the result before notifying, so isPromoEligible reflects it inside the callback;
     * listener exceptions are caught and logged so they do not propagate to the worker thread or
     * the caller.
     */
    private void onEligibilityFinished(PromoEligibilityListener listener, int result, String msg) {
        if (result != IABHELPER_REQUEST_THROTTLED)
            promoSupport = result;

        if (listener == null) {
            PGLog.log(TAG, new IabResult(result, msg).toString());
            return;
        }

        try {
            listener.onPromoEligibility(new IabResult(result, msg), isPromoEligible());
        } catch (Exception e) {
            PGLog.logf(TAG, "Exception in onPromoEligibility(%s, %s): %s", new IabResult(result, msg), isPromoEligible(), e);
        }
    }

    /**
     * Maps the cached code to true for 9, false for 10 and null for anything else, including
     * errors and the state before any query.
     */
    public Boolean isPromoEligible() {
        Boolean eligibility = null;
        if (promoSupport == BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE) {
            eligibility = true;
        } else if (promoSupport == BILLING_RESPONSE_RESULT_PROMO_NOT_ELIGIBLE) {
            eligibility = false;
        }
        return eligibility;
    }

    private void initializeService(final IabSetupListener listener) {
        // A call while a bind is pending reports throttled; a call after setup reports the stored
        // code again without binding a second time.
        if (serviceAvailability != IABHELPER_NOT_INITIALIZED) {
            if (serviceAvailability == IABHELPER_INITIALIZING) {
                onSetupFinished(listener, IABHELPER_REQUEST_THROTTLED, "Request throttled");
            } else {
                onSetupFinished(listener, serviceAvailability, "Duplicate request");
            }
            return;
        }

        // Set before binding so overlapping calls take the early-return branch above.
        serviceAvailability = IABHELPER_INITIALIZING;

        PGLog.log(TAG, "Starting in-app billing setup.");
        ServiceConnection mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                PGLog.log(TAG, "Billing service disconnected.");
                inAppBillingService = null;
                // Resetting to not-initialized lets the next requestEligibility bind again.
                serviceAvailability = IABHELPER_NOT_INITIALIZED;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                PGLog.log(TAG, "Billing service connected.");
                // The raw code from the v4 support check becomes serviceAvailability, so any
                // non-zero code blocks eligibility queries until a disconnect resets it.
                inAppBillingService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();
                try {
                    PGLog.log(TAG, "Checking for in-app billing 4 support.");

                    // check for in-app billing v4 support
                    int response = inAppBillingService.isBillingSupported(4, packageName, ITEM_TYPE_INAPP);
                    boolean successful = (response == BILLING_RESPONSE_RESULT_OK);
                    onSetupFinished(listener,
                                    response,
                                    successful ? "Setup successful." : "Error checking for billing v4 support.");
                    PGLog.logf(TAG, "In-app billing version 4 supported for %s: %s", packageName, successful);
                } catch (RemoteException e) {
                    onSetupFinished(listener, IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding is attempted only when the Play Store package exposes the service; if
        // bindService returns false, setup is finished here with IABHELPER_SEND_INTENT_FAILED.
        if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            if (!context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
                onSetupFinished(listener, IABHELPER_SEND_INTENT_FAILED, "failed to bind service.");
            }
        } else {
            // billing service unavailable on device.
            onSetupFinished(listener, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
    }

    /**
     * Stores the result before notifying, so a listener that re-enters requestEligibility sees the
     * final state; listener exceptions are caught and logged.
     */
    private void onSetupFinished(IabSetupListener listener, int result, String msg) {
        serviceAvailability = result;

        if (listener == null) {
            PGLog.log(TAG, new IabResult(result, msg).toString());
            return;
        }

        try {
            listener.onIabSetupFinished(new IabResult(result, msg));
        } catch (Exception e) {
            PGLog.logf(TAG, "Exception in onIabSetupFinished(%s): %s", new IabResult(result, msg), e);
        }
    }



    ///////////////////////////////////////////////
    ////    BEGIN MARKET BILLING SERVICE (v2)   ///
    ///////////////////////////////////////////////
    private IMarketBillingService mBillingService = null;

    private void initializeBillingService(final IabSetupListener listener) {}

    /**
     * Common v2 request fields are the method name, API version 2 and this app's package name;
     * callers add the item type.
     */
    private Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString(BILLING_REQUEST_METHOD, method);
        request.putInt(BILLING_REQUEST_API_VERSION, 2);
        request.putString(BILLING_REQUEST_PACKAGE_NAME, context.getPackageName());
        return request;
    }

    /**
     * Binds a new market billing connection on every call, with no state check; the listener gets
     * true or false from the CHECK_BILLING_SUPPORTED answer for subscriptions, false when the
     * service is absent, and null when the call throws or binding fails.
     */
    public void requestSubscriptionAvailability(final SubscriptionAvailabilityListener listener) {
        ServiceConnection mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBillingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBillingService = IMarketBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();
                try {
                    Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
                    request.putString(BILLING_REQUEST_ITEM_TYPE, ITEM_TYPE_SUBS);
                    Bundle response = mBillingService.sendBillingRequest(request);
                    // Only response code 0 counts as supported; every other code is passed through
                    // with availability false.
                    int codeResponse = response.getInt(BILLING_RESPONSE_RESPONSE_CODE);
                    boolean successful = (codeResponse == BILLING_RESPONSE_RESULT_OK);
                    if (!successful) {
                        listener.onSubscriptionAvailability(
                                new IabResult(codeResponse, "Market billing not supported"), false);
                    } else {
                        listener.onSubscriptionAvailability(
                                new IabResult(codeResponse, "Market billing supported"), true);
                    }
                } catch (RemoteException e) {
                    listener.onSubscriptionAvailability(new IabResult(
                            M_BILLING_SERVICE_UNAVAILABLE,
                            "RemoteException while setting up in-app billing."), null);
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
        if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            if (!context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
                listener.onSubscriptionAvailability(new IabResult(
                        M_BILLING_SERVICE_UNAVAILABLE,
                        "failed to bind service."), null);
            }
        } else {
            // billing service unavailable on device.
            listener.onSubscriptionAvailability(new IabResult(
                    M_BILLING_SERVICE_UNAVAILABLE,
                    "Billing service unavailable on device."), false);
        }
    }

    ///////////////////////////////////////////////
    ////    END MARKET BILLING SERVICE (v2)   ////
    ///////////////////////////////////////////////
}
