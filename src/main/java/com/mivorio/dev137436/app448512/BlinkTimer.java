package com.mivorio.dev137436.app448512;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds while running is set. The owner starts it by posting
 * runnable on handler and setting running, and stops it by removing runnable and clearing running.
 */
public class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long interval = 500;
    boolean running;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
