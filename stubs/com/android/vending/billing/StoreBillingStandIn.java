// Stand-in for the Play Store's billing services (the store is not served by any registry). A
// device has them only when a test registers them. They answer as the store does for a player
// who has bought nothing: billing is supported, and no promotion is held for the player.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public class StoreBillingStandIn {
    // The store's response codes.
    public static final int RESULT_OK = 0;
    public static final int RESULT_PROMO_NOT_ELIGIBLE = 10;

    /** The in-app billing service, version 3 and up. */
    public static class InAppBilling extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
            return RESULT_OK;
        }

        @Override
        public int isPromoEligible(int apiVersion, String packageName, String type) throws RemoteException {
            return RESULT_PROMO_NOT_ELIGIBLE;
        }
    }

    /** The market billing service, version 2. */
    public static class MarketBilling extends IMarketBillingService.Stub {
        @Override
        public Bundle sendBillingRequest(Bundle request) throws RemoteException {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_OK);
            return response;
        }
    }
}
