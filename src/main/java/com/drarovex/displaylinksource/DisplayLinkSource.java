/*
 * Runs a dedicated looper thread that receives display frames from Choreographer and passes each
 * frame's elapsed time, in seconds, to a native object identified by an int handle. run prepares
 * the looper, registers the first frame callback and signals native start, and doFrame
 * re-registers itself after each frame so callbacks continue until the looper quits. invalidate
 * may be called from another thread; it quits the looper and clears the handle so later frames
 * skip the native call.
 */
package com.drarovex.displaylinksource;

import android.os.Build;
import android.os.Looper;
import android.view.Choreographer;

public class DisplayLinkSource extends Thread implements Choreographer.FrameCallback
{
    private Choreographer mChoreographer = null;
    private double mLastFrameTime = 0.0;

    private volatile Looper mLooper = null;
    private volatile boolean mInvalidated = false;

    /**
     * Handle to the native counterpart; zero means none, and each native call is skipped while it
     * is zero.
     */
    private volatile int mObject;

    public static boolean isAvailable()
    {
        // Choreographer arrived in API level 16, so callers should check this before starting the
        // thread.
        return Build.VERSION.SDK_INT >= 16;
    }

    public DisplayLinkSource(int object)
    {
        mObject = object;
    }

    @Override
    public void run()
    {
        if (mInvalidated)
        {
            // Thread was invalidated, return immediately
            return;
        }
        Thread.currentThread().setName("VSyncPump");
        Looper.prepare();
        mChoreographer = Choreographer.getInstance();
        mChoreographer.postFrameCallback(this);
        // The first frame's delta is measured from this start time, in seconds; nanoTime and
        // Choreographer frame times use the same monotonic clock.
        mLastFrameTime = System.nanoTime() * 1.e-9;
        mLooper = Looper.myLooper();
        // An invalidate that came after the check above, before the looper was known, quits it here.
        if (mInvalidated)
        {
            mLooper.quit();
        }

        if (mObject != 0)
        {
            nativeDoStart(mObject);
        }

        Looper.loop();
        // Cleared once loop returns, so a later invalidate does not call quit on a finished
        // looper.
        mLooper = null;
    }

    public void invalidate()
    {
        // Marked before the looper is read, so run either sees the mark or has published its looper.
        mInvalidated = true;
        Looper looper = mLooper;
        if (looper != null)
        {
            looper.quit();
        }
        // Cleared after quitting, so a frame already being delivered still skips the native call.
        mObject = 0;
    }

    @Override
    public void doFrame(long frameTimeNanos)
    {
        // Converts nanoseconds to seconds, e.g. frames at 1,000,000,000 ns and 1,016,666,667 ns
        // give a delta of about 0.0167 s.
        double frameTime = frameTimeNanos * 1.e-9;
        double deltaTime = frameTime - mLastFrameTime;
        mLastFrameTime = frameTime;
        if (mObject != 0)
        {
            nativeDoFrame(mObject, deltaTime);
        }
        // Frame callbacks fire once per post, so reposting keeps the loop going; it stops only
        // when the looper quits.
        mChoreographer.postFrameCallback(this);
    }

    private native void nativeDoStart(int object);
    private native void nativeDoFrame(int object, double deltaTime);
}
