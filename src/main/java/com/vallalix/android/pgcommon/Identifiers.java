/*
 * Gathers the device's and the install's identifiers into one JSON string.
 * loadGooglePlayAdvertisingId reads the advertising id once on its own thread and stores it in a
 * static field shared by all instances. getIdentifiersJson adds the advertising fields only after
 * that read has succeeded, so a call made earlier returns JSON without them. The two UDID fields
 * come from UDID, which uses ContextHolder's context rather than this object's.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's and the install's identifiers.
 */
public class Identifiers {
    private static final String TAG = "Identifiers";

    // Set once the advertising id has been read; null before that.
    private static volatile AdvertisingId sAdvertisingId;

    private final Context mContext;

    /** The Google Play advertising id, as read from Play services. */
    public static class AdvertisingId {
        private final AdvertisingIdClient.Info mInfo;

        private AdvertisingId(AdvertisingIdClient.Info info) {
            mInfo = info;
        }

        /**
         * Inverts the limit-ad-tracking flag from Play services, so a user who limits tracking
         * gives false.
         */
        public boolean isTrackingEnabled() {
            return !mInfo.isLimitAdTrackingEnabled();
        }
    }

    public Identifiers(Context context) {
        mContext = context;
    }

    public String getAndroidID() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAndroidSerial() {
        return Build.SERIAL;
    }

    public String getIdentifiersJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("android_id", getAndroidID());
        json.put("android_serial", getAndroidSerial());
        json.put("udid", UDID.getUDID());
        json.put("hardware_udid", UDID.getHardwareUDID());
        // The field is read into a local once, so the null check and both uses see the same object
        // even while the loader thread sets the field.
        AdvertisingId advertisingId = sAdvertisingId;
        if (advertisingId != null) {
            json.put("advertising_id", advertisingId.mInfo.getId());
            json.put("advertising_tracking_enabled", advertisingId.isTrackingEnabled());
        }
        return json.toString();
    }

    /**
     * Reads the advertising id off the main thread, where Play services must not be asked, and
     * keeps it.
     */
    public static void loadGooglePlayAdvertisingId(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If any step throws, the field keeps its earlier value, which is null when no
                    // read has ever succeeded.
                    sAdvertisingId = new AdvertisingId(AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext()));
                } catch (Exception e) {
                    PGLog.logx(TAG, "Could not read the advertising id", e);
                }
            }
        }).start();
    }

    public static AdvertisingId getGooglePlayAdvertisingId() {
        return sAdvertisingId;
    }
}
