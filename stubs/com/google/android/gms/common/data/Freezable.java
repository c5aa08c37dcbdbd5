// Stand-in for Google Play services' Freezable (Play services is served by no public registry).
package com.google.android.gms.common.data;

public interface Freezable<T> {
    T freeze();

    boolean isDataValid();
}
