// Stand-in for the Helpshift support SDK (served by no public registry). It keeps the metadata
// callback, which the SDK calls each time it files a support conversation.
package com.helpshift;

public final class Helpshift {
    private static HSCallable sMetadataCallback;

    public static void setMetadataCallback(HSCallable metadataCallback) {
        sMetadataCallback = metadataCallback;
    }
}
