// Stand-in for Google Play Games' PlayerStats (Play services is served by no public registry).
package com.google.android.gms.games.stats;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.android.gms.common.data.Freezable;

public interface PlayerStats extends Freezable<PlayerStats>, Parcelable {
    float getAverageSessionLength();

    float getChurnProbability();

    int getDaysSinceLastPlayed();

    int getNumberOfPurchases();

    int getNumberOfSessions();

    float getSessionPercentile();

    float getSpendPercentile();

    float getSpendProbability();

    Bundle getRawValues();
}
