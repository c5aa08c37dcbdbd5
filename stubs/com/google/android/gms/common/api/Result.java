// Stand-in for Google Play services' Result (Play services is served by no public registry).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
