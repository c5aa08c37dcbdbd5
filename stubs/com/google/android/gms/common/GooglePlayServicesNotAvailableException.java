// Stand-in for Google Play services' exception (Play services is served by no public registry).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        // Code not kept; Play services exposes errorCode.
        super("Google Play services is not available: " + errorCode);
    }
}
