package com.drarovex.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Runs work on the UI thread or on the engine's GL thread.
 */
public class ThreadUtils {
    private static Handler sGlThreadHandler;

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this returns; from any other thread
        // it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Posts the runnable to the GL thread. No engine renderer runs in this build, so one
     * long-lived looper thread stands for the GL thread.
     */
    public static synchronized void runOnGlThread(Runnable runnable) {
        // Synchronized, so racing first calls still make only one thread; it is never quit and
        // lives as long as the process.
        if (sGlThreadHandler == null) {
            HandlerThread glThread = new HandlerThread("GLThread");
            glThread.start();
            sGlThreadHandler = new Handler(glThread.getLooper());
        }
        sGlThreadHandler.post(runnable);
    }
}
