// Stand-in for the MobileAppTracker attribution SDK (served by no public registry). It does not
// reach the attribution server: each event and setting that the SDK would send is written to the
// Android log under the tag "MobileAppTracker".
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";

    private static MobileAppTracker sInstance;

    public static void init(Context context, String advertiserId, String conversionKey) {
        sInstance = new MobileAppTracker();
        Log.i(TAG, "init advertiserId=" + advertiserId + " conversionKey=" + conversionKey);
    }

    public static MobileAppTracker getInstance() {
        return sInstance;
    }

    public void setExistingUser(boolean existingUser) {
        Log.i(TAG, "setExistingUser " + existingUser);
    }

    public void setGoogleAdvertisingId(String advertisingId, boolean limitAdTracking) {
        Log.i(TAG, "setGoogleAdvertisingId " + advertisingId + " limitAdTracking=" + limitAdTracking);
    }

    public void setAndroidId(String androidId) {
        Log.i(TAG, "setAndroidId " + androidId);
    }

    public void measureSession() {
        Log.i(TAG, "measureSession");
    }

    public void measureAction(String eventIdOrName) {
        Log.i(TAG, "measureAction " + eventIdOrName);
    }

    public void measureAction(String eventIdOrName, float revenue, String currencyCode) {
        Log.i(TAG, "measureAction " + eventIdOrName + " revenue=" + revenue + " currency=" + currencyCode);
    }

    public void measureAction(String eventIdOrName, float revenue, String currencyCode, String refId) {
        Log.i(TAG, "measureAction " + eventIdOrName + " revenue=" + revenue + " currency=" + currencyCode + " refId=" + refId);
    }

    public void setDebugMode(boolean debugMode) {
        Log.i(TAG, "setDebugMode " + debugMode);
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        Log.i(TAG, "setAllowDuplicates " + allowDuplicates);
    }

    public void setSiteId(String siteId) {
        Log.i(TAG, "setSiteId " + siteId);
    }

    public void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public void setFacebookUserId(String facebookUserId) {
        Log.i(TAG, "setFacebookUserId " + facebookUserId);
    }

    /** Takes the referring app and link from the activity that the app was opened with. */
    public void setReferralSources(Activity activity) {
        Log.i(TAG, "setReferralSources package=" + activity.getCallingPackage() + " url=" + activity.getIntent().getDataString());
    }
}
