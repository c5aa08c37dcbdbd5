/*
 * Starts an asynchronous player-stats load through Play Games services and reports the outcome to
 * native code through didLoadPlayerStats. The result callback sorts three cases: success with
 * stats, which are wrapped in GooglePlayerStats and sent with the status; success without stats,
 * reported as two nulls; and failure, reported as null stats with the failing Status.
 */
package com.drarovex.GooglePlayServices;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;

public class GoogleStats
{
    private static final String TAG = "GoogleStats";

    /**
     * Shim for loading PlayerStats via the Play SDK.
     */
    public void loadPlayerStatsShim(GoogleApiClient googleApiClient, boolean forceReload)
    {
        // The call returns at once, and onResult runs later when the load completes; forceReload
        // is passed straight through to the SDK.
        Games.Stats.loadPlayerStats(googleApiClient, forceReload)
                .setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
                    @Override
                    public void onResult(final Stats.LoadPlayerStatsResult result)
                    {
                        final Status status = result.getStatus();
                        if (status.isSuccess())
                        {
                            PlayerStats playerStats = result.getPlayerStats();
                            if (playerStats == null)
                            {
                                Log.e(TAG, "The status was a success but PlayerStats was null");
                                // The success status is dropped as well, so native code receives
                                // two nulls rather than a success status without stats.
                                didLoadPlayerStats(null, null);
                            }
                            else
                            {
                                didLoadPlayerStats(new GooglePlayerStats(playerStats), status);
                            }
                        }
                        else
                        {
                            // The native side must check the status itself, since no error is
                            // logged here for a failed load.
                            didLoadPlayerStats(null, status);
                        }
                    }
                });
    }

    /**
     * Fires a delegate callback when the load player stats call completes.
     */
    public native void didLoadPlayerStats(final GooglePlayerStats playerStats, final Status status);
}
