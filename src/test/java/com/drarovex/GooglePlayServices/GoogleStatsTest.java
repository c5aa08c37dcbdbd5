/*
 * Drives the player-stats load inside Robolectric. A subclass of GoogleStats records every
 * didLoadPlayerStats call, and the Games test hooks sign a player in or out. Each load runs when
 * the main looper is idled. One test checks that a signed-in player's stats arrive wrapped in
 * GooglePlayerStats with every value passed through. The other checks that a load without sign-in
 * gives null stats with a failing status, and that a sign-in with null stats gives nulls for both.
 */
package com.drarovex.GooglePlayServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The test plays the engine: its own GoogleStats receives didLoadPlayerStats. */
@RunWith(RobolectricTestRunner.class)
public class GoogleStatsTest {
    static class Engine extends GoogleStats {
        /**
         * Each entry holds the {playerStats, status} pair from one callback.
         */
        final List<Object[]> loads = new ArrayList<>();

        @Override
        public void didLoadPlayerStats(GooglePlayerStats playerStats, Status status) {
            loads.add(new Object[] {playerStats, status});
        }
    }

    private final Engine engine = new Engine();
    private final GoogleApiClient client = new GoogleApiClient() { };

    @Before
    public void startTheApp() {
        Robolectric.buildActivity(VerdeActivity.class).setup();
    }

    @After
    public void signOut() {
        // Signing out after each test keeps one test's signed-in stats from reaching the next
        // test.
        Games.signOutForTest();
    }

    private Object[] load() {
        engine.loadPlayerStatsShim(client, true);
        // The callback runs only once the main looper is idled. Exactly one callback is expected
        // per load, and it is removed so the next load starts with an empty list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, engine.loads.size());
        return engine.loads.remove(0);
    }

    @Test
    public void aSignedInPlayersStatsReachTheEngineWrapped() {
        Bundle raw = new Bundle();
        Map<String, Object> values = Map.of("getAverageSessionLength", 12.5f, "getChurnProbability", 0.1f,
                "getDaysSinceLastPlayed", 3, "getNumberOfPurchases", 2, "getNumberOfSessions", 40,
                "getSessionPercentile", 0.8f, "getSpendPercentile", 0.5f, "getSpendProbability", 0.25f,
                "isDataValid", true, "getRawValues", raw);
        PlayerStats stats = (PlayerStats) Proxy.newProxyInstance(PlayerStats.class.getClassLoader(),
                new Class<?>[] {PlayerStats.class}, (proxy, method, args) ->
                        method.getName().equals("freeze") ? proxy : values.get(method.getName()));
        Games.signInForTest(stats);

        Object[] loaded = load();
        GooglePlayerStats wrapped = (GooglePlayerStats) loaded[0];
        assertTrue(((Status) loaded[1]).isSuccess());
        assertEquals(List.of(12.5f, 0.1f, 3, 2, 40, 0.8f, 0.5f, 0.25f, true), List.of(wrapped.getAverageSessionLength(),
                wrapped.getChurnProbability(), wrapped.getDaysSinceLastPlayed(), wrapped.getNumberOfPurchases(),
                wrapped.getNumberOfSessions(), wrapped.getSessionPercentile(), wrapped.getSpendPercentile(),
                wrapped.getSpendProbability(), wrapped.isDataValid()));
        assertSame(raw, wrapped.getRawValues());
        // freeze on the wrapper must return the wrapped PlayerStats itself, not a copy.
        assertSame(stats, wrapped.freeze());
    }

    @Test
    public void aFailedLoadGivesTheStatusAndASuccessWithoutStatsGivesNothing() {
        Object[] loaded = load();
        assertNull(loaded[0]);
        assertFalse(((Status) loaded[1]).isSuccess());

        Games.signInForTest(null);
        loaded = load();
        assertNull(loaded[0]);
        assertNull(loaded[1]);
    }
}
