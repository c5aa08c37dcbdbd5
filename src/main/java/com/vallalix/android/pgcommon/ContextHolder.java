package com.vallalix.android.pgcommon;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the context that the game's Java code works with, and the last activity handed to it.
 */
public class ContextHolder {
    private static Context sContext;
    private static Activity sActivity;

    public static void setContext(Context context) {
        // The activity is replaced only by another activity, so after a non-activity context is
        // set, getContext and getActivity can differ.
        sContext = context;
        if (context instanceof Activity) {
            sActivity = (Activity) context;
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
