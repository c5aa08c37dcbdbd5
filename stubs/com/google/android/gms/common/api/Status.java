// Stand-in for Google Play services' Status (Play services is served by no public registry).
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
