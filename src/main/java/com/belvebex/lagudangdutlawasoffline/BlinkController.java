package com.belvebex.lagudangdutlawasoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step every 500 ms on the UI thread until stopped; the screens use it to blink the
 * current time label while playback is paused.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    /** Starts blinking; a second start while running does not post a second chain. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
