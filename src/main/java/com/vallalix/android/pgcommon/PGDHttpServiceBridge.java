package com.vallalix.android.pgcommon;

/**
 * The HTTP request queue's line to the engine.
 */
public class PGDHttpServiceBridge {
    /**
     * Tells the engine that new response files are ready in JsonHttpService/Responses.
     */
    public static native void notifyResponsesAvailable();
}
