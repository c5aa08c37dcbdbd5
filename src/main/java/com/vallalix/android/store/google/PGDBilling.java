/*
 * Bridges native code to IabHelper: static request methods post work to the main thread, call one
 * lazily created helper, and forward each listener result to native callbacks on the registered
 * singleton. setContext must run before the first request because the helper is built from the
 * held context, and setSingleton must run before results arrive.
 */
package com.vallalix.android.store.google;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.PGLog;

public class PGDBilling {
    private static final String TAG = "google.PGDBilling";

    private static IabHelper iabHelper;
    private static PGDBilling singleton;


    public PGDBilling() {}
    /**
     * Implemented in native code; each receives the final answer with its response code and
     * message.
     */
    public native void onPromoEligibleKnown(boolean eligible, int response, String message);
    public native void onSubscriptionAvailabilityKnown(boolean availability, int response, String message);

    public static void setContext(Context context) {
        ContextHolder.setContext(context);
    }

    public static void setSingleton(PGDBilling instance) {
        singleton = instance;
    }


    /**
     * Creates the shared helper on first use under the class lock, so concurrent first calls still
     * share one instance and its cached state.
     */
    private static IabHelper getIabHelper() {
        synchronized(PGDBilling.class) {
            if (iabHelper == null) {
                iabHelper = new IabHelper(ContextHolder.getContext());
            }
            return iabHelper;
        }
    }

    public static void requestPromoEligible() {
        // Posting to the main looper runs the request on the main thread whatever thread the
        // caller is on.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            public void run() {
                PGLog.log(TAG, "Running requestPromoEligible()");
                try {
                    IabHelper iabHelper = getIabHelper();
                    IabHelper.PromoEligibilityListener listener = new IabHelper.PromoEligibilityListener(
                        ) {
                        public void onPromoEligibility(IabHelper.IabResult result, Boolean promoEligible) {
                            // A null answer means no definite eligibility, so false is sent with
                            // the error code and message; a definite answer, including one
                            // replayed from cache while throttled, is sent as RESULT_OK with no
                            // message.
                            if (promoEligible == null) {
                                sendPromoEligibility(false, result.getResponse(), result.getMessage());
                            } else {
                                sendPromoEligibility(promoEligible, IabHelper.RESULT_OK, null);
                            }
                        }
                    };
                    iabHelper.requestEligibility(listener);
                } catch (Throwable e) {
                    PGLog.logx(TAG, "Exception calling requestPromoEligible", e);
                }
            }
        };
        uiHandler.post(task);
    }

    /**
     * A missing singleton or a native failure is caught and logged rather than thrown into the
     * billing callback.
     */
    private static void sendPromoEligibility(boolean promoEligible, int response, String message) {
        try {
            singleton.onPromoEligibleKnown(promoEligible, response, message);
        } catch (Throwable e) {
            PGLog.logx(TAG, "Can't call onPromoEligibleKnown", e);
        }
    }

    private static void sendSubscriptionAvailability(boolean available, int response, String message) {
        try {
            singleton.onSubscriptionAvailabilityKnown(available, response, message);
        } catch (Throwable e) {
            PGLog.logx(TAG, "Can't call onSubscriptionAvailabilityKnown", e);
        }
    }


    public static void requestSubscriptionsAvailablityOnDevice() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        Runnable task = new Runnable() {
            public void run() {
                PGLog.log(TAG, "Running requestSubscriptionAvailability()");
                try {
                    IabHelper iabHelper = getIabHelper();
                    IabHelper.SubscriptionAvailabilityListener listener = new IabHelper.SubscriptionAvailabilityListener(
                        ) {
                        public void onSubscriptionAvailability(IabHelper.IabResult result, Boolean availability) {
                            // Availability false from a device without the service is non-null, so
                            // it reaches native code as RESULT_OK; only remote and bind failures
                            // carry their error code.
                            if (availability == null) {
                                sendSubscriptionAvailability(false, result.getResponse(), result.getMessage());
                            } else {
                                sendSubscriptionAvailability(availability, IabHelper.RESULT_OK, null);
                            }
                        }
                    };
                    iabHelper.requestSubscriptionAvailability(listener);
                } catch (Throwable e) {
                    PGLog.logx(TAG, "Exception calling requestSubscriptionAvailability", e);
                }
            }
        };

        uiHandler.post(task);
    }

}
