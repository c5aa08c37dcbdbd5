package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app keeps about its user in its preferences.
 */
public class UserPreferences {
    private static final String PREFERENCES_NAME = "com.vallalix.android.pgcommon.UserPreferences";
    private static final String REFERRER_URL_KEY = "referrerUrl";

    private final SharedPreferences mPreferences;

    public UserPreferences(Context context) {
        // A separate preferences file from the one UDID uses.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The referrer that the store handed over at install, or null.
     */
    public String getReferrerUrl() {
        return mPreferences.getString(REFERRER_URL_KEY, null);
    }

    public void setReferrerUrl(String referrerUrl) {
        // commit writes synchronously; null removes the key, so the getter returns null again.
        mPreferences.edit().putString(REFERRER_URL_KEY, referrerUrl).commit();
    }
}
