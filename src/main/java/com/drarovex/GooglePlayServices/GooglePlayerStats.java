/*
 * Wraps a Play Games PlayerStats object and forwards every interface call to it unchanged,
 * including freeze, parceling and raw values. This gives GoogleStats a concrete class to hand to
 * its native didLoadPlayerStats callback.
 */
package com.drarovex.GooglePlayServices;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.games.stats.PlayerStats;

public class GooglePlayerStats implements PlayerStats
{
    /**
     * Every method dereferences this field, so a null passed to the constructor only fails, with a
     * NullPointerException, on the first call.
     */
    private PlayerStats wrappedStats;

    public GooglePlayerStats(PlayerStats stats)
    {
        this.wrappedStats = stats;
    }

    @Override
    public float getAverageSessionLength()
    {
        return wrappedStats.getAverageSessionLength();
    }

    @Override
    public float getChurnProbability()
    {
        return wrappedStats.getChurnProbability();
    }

    @Override
    public int getDaysSinceLastPlayed()
    {
        return wrappedStats.getDaysSinceLastPlayed();
    }

    @Override
    public int getNumberOfPurchases()
    {
        return wrappedStats.getNumberOfPurchases();
    }

    @Override
    public int getNumberOfSessions()
    {
        return wrappedStats.getNumberOfSessions();
    }

    @Override
    public float getSessionPercentile()
    {
        return wrappedStats.getSessionPercentile();
    }

    @Override
    public float getSpendPercentile()
    {
        return wrappedStats.getSpendPercentile();
    }

    @Override
    public float getSpendProbability()
    {
        return wrappedStats.getSpendProbability();
    }

    @Override
    public PlayerStats freeze()
    {
        // Returns whatever the wrapped object produces, not a new GooglePlayerStats, so the frozen
        // result no longer has this wrapper type.
        return wrappedStats.freeze();
    }

    @Override
    public boolean isDataValid()
    {
        return wrappedStats.isDataValid();
    }

    @Override
    public int describeContents()
    {
        return wrappedStats.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parcel gets the wrapped object's data, so readers see that object's layout and
        // nothing added by this class.
        wrappedStats.writeToParcel(dest, flags);
    }

    @Override
    public Bundle getRawValues()
    {
        return wrappedStats.getRawValues();
    }

}
