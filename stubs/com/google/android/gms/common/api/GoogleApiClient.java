// Stand-in for Google Play services' GoogleApiClient (Play services is served by no public
// registry). The game only hands it on to Games.Stats.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
