// Stand-in for Google Play services' exception (Play services is served by no public registry).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
