// Stand-in for Google Play services' advertising id client (Play services is served by no public
// registry). Play services is not on the device, so the call throws, until a test's own call
// gives the device an advertising id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
    // ConnectionResult.SERVICE_MISSING
    private static final int SERVICE_MISSING = 1;

    private static volatile Info sDeviceInfo;

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            mId = advertisingId;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    public static void setDeviceInfoForTest(Info info) {
        sDeviceInfo = info;
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // No main-thread check here, while Play services throws IllegalStateException there.
        Info info = sDeviceInfo;
        if (info == null) {
            throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
        }
        return info;
    }
}
