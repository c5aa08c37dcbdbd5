package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The install's own id and the device's hardware id.
 */
public class UDID {
    private static final String PREFERENCES_NAME = "com.vallalix.android.pgcommon.UDID";
    private static final String UDID_KEY = "udid";

    /**
     * A random id, made on the first call after an install and kept in the app's preferences.
     */
    public static synchronized String getUDID() {
        SharedPreferences preferences = ContextHolder.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String udid = preferences.getString(UDID_KEY, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            preferences.edit().putString(UDID_KEY, udid).commit();
        }
        return udid;
    }

    /**
     * A hash of the device's ANDROID_ID and serial, the same for every install on the device.
     */
    public static String getHardwareUDID() {
        Identifiers identifiers = new Identifiers(ContextHolder.getContext());
        // ANDROID_ID then the serial, concatenated; a null ANDROID_ID becomes the text "null".
        String hardwareIds = identifiers.getAndroidID() + identifiers.getAndroidSerial();
        // A name-based MD5 UUID, so the same ids always give the same result.
        return UUID.nameUUIDFromBytes(hardwareIds.getBytes()).toString();
    }
}
