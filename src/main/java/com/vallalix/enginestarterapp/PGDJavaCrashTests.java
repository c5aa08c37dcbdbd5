package com.vallalix.enginestarterapp;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class PGDJavaCrashTests {

    public static final String TAG = "PGDJavaCrashTests"; // for logging
    private Activity mActivity;
    /**
     * Stays null unless an OutOfMemoryError test thread gets past its loop, so
     * performNullPointerException throws on the UI thread.
     */
    private volatile StringBuffer mStrBuffer;
    private volatile boolean mDoStuffAndThings;


    /**
     * Java Crash Tests Class Constructor
     * - Keeps the activity whose UI thread the crash tests run on.
     *
     * @param activity: App Activity.
     */
    public PGDJavaCrashTests(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Generate a NullPointerException
     */
    public void performNullPointerException() {
        Log.d(TAG, "Java about to trigger a NullPointerException ...");
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null pointer exception
                mStrBuffer.append("Java go Boom!");
            }
        });
    }

    /**
     * Generate an OutOfMemoryError
     */
    public void attemptOutOfMemoryError() {
        Log.d(TAG, "Java attemping to gobble up all memory ...");
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final StringBuffer strbuf = new StringBuffer();

                for (int i = 0; i < 32; i++) {

                    // Allocation runs on 32 background threads started from the UI thread, so
                    // memory is consumed in parallel rather than blocking the UI.
                    new Thread() {

                        public void run() {

                            // Each thread keeps allocating for as long as mStrBuffer is null.
                            do {
                                // Alloc 8MB?
                                Log.d(TAG, "Java Gobbling up moar memory ...");
                                // 1024 * 1024 longs at 8 bytes each is 8 MB per pass.
                                long[] ls = new long[1024 * 1024];
                                for (int i = 0; i < ls.length; i++) {
                                    ls[i] = System.currentTimeMillis() + i;
                                }
                                // The array's whole text stays in strbuf, so each pass keeps its memory.
                                strbuf.append(Arrays.toString(ls));
                            } while (mStrBuffer == null);

                            // prevents object from being GC like the mStrBuffer.
                            mStrBuffer = strbuf;
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Generate a StackOverflowError
     */
    public void attemptStackOverflowError() {
        Log.d(TAG, "Java attemping stack overflow ...");
        this.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Must be set before the first call, or _stuffAndThings returns at once without
                // recursing.
                mDoStuffAndThings = true;
                _stuffAndThings();
            }
        });
    }

    /**
     * Recurses while mDoStuffAndThings is set, until the Java stack
     * overflows.
     *
     * @note Log.d() statement included.
     */
    private void _stuffAndThings() {
        // The flag is cleared only after the recursive call returns, so recursion never stops on
        // its own and ends in a StackOverflowError.
        if (mDoStuffAndThings) {
            _stuffAndThings();
            mDoStuffAndThings = false;
        }
        Log.d(TAG, "_stuffAndThings unwind ...");
    }
}
