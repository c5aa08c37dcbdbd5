// Stand-in for Google Play Games services (Play services is served by no public registry). No
// player is signed in, so a stats load fails with SIGN_IN_REQUIRED, until a test's own call signs
// one in; the signed-in player's stats (null while the service has none) then come back with
// SUCCESS. Results reach their callback on the main thread, as Play services delivers them.
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.stats.PlayerStats;

public final class Games {
    private static boolean sSignedIn;
    private static PlayerStats sSignedInPlayerStats;

    public static void signInForTest(PlayerStats playerStats) {
        sSignedIn = true;
        sSignedInPlayerStats = playerStats;
    }

    public static void signOutForTest() {
        sSignedIn = false;
        sSignedInPlayerStats = null;
    }

    public static final com.google.android.gms.games.stats.Stats Stats = new com.google.android.gms.games.stats.Stats() {
        @Override
        public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient apiClient, boolean forceReload) {
            final Status status = new Status(sSignedIn ? Status.SUCCESS : Status.SIGN_IN_REQUIRED);
            final PlayerStats playerStats = sSignedIn ? sSignedInPlayerStats : null;
            final LoadPlayerStatsResult result = new LoadPlayerStatsResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public PlayerStats getPlayerStats() {
                    return playerStats;
                }
            };
            return new PendingResult<LoadPlayerStatsResult>() {
                @Override
                public void setResultCallback(final ResultCallback<? super LoadPlayerStatsResult> callback) {
                    // Each call posts again, while Play services throws when a result's callback
                    // is set twice.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            };
        }
    };
}
