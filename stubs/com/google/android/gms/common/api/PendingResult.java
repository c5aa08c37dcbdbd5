// Stand-in for Google Play services' PendingResult (Play services is served by no public registry).
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {
    /** The callback gets the result on the main thread once it is there. */
    void setResultCallback(ResultCallback<? super R> callback);
}
