/*
 * Both methods look up another app by its package name through the package manager of
 * ContextHolder's context, so ContextHolder.setContext must have run before either is called.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Opens and looks for the maker's other apps.
 */
public class AndroidXPromoUtility {
    public static void launchApplication(String packageName) {
        Context context = ContextHolder.getContext();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // The held context need not be an activity, and starting an activity from outside one
        // needs a new task.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    public static boolean isApplicationInstalled(String packageName) {
        try {
            ContextHolder.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
