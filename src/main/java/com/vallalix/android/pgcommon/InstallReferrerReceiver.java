package com.vallalix.android.pgcommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's INSTALL_REFERRER broadcast and keeps its referrer in the user preferences.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast overwrites the stored referrer; one without the extra clears it, since
        // putting null removes the key.
        new UserPreferences(context).setReferrerUrl(intent.getStringExtra("referrer"));
    }
}
