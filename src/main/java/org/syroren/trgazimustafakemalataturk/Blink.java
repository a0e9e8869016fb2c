package org.syroren.trgazimustafakemalataturk;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval until stopped. Starting an already running blink
 * only restarts its timing, so callbacks never stack.
 */
public class Blink {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mInterval;
    private final Runnable mTask;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mTask.run();
            mHandler.postDelayed(this, mInterval);
        }
    };

    public Blink(long interval, Runnable task) {
        mInterval = interval;
        mTask = task;
    }

    public void start() {
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, mInterval);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
    }
}
