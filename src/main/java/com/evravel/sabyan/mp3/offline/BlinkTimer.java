package com.evravel.sabyan.mp3.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every BLINK_INTERVAL_MILLIS on the main thread, from start() until stop().
 */
public class BlinkTimer {
    private static final long BLINK_INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        public void run() {
            task.run();
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts ticking, or restarts if already running; the first tick comes after one interval.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
