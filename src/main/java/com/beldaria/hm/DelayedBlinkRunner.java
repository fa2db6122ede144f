package com.beldaria.hm;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every {@link #interval} milliseconds on the main thread. The owner starts it by
 * posting {@link #runnable} and setting {@link #running}; the runnable runs the step and posts
 * itself again for as long as running stays set. {@link #stop()} ends it.
 */
public class DelayedBlinkRunner {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long interval = 500L;
    boolean running;

    public DelayedBlinkRunner(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
