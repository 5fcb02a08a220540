/*
 * Runs an action over and over on the main thread until told to stop. The wrapped task runs the
 * action and then posts itself again after interval, as long as running is true. The caller starts
 * it with handler and task and stops it by clearing running.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set. The caller starts it by
 * posting task and setting running, and stops it by removing task and clearing running.
 */
public class BlinkTimer {
    /**
     * Bound to the main looper, so the action always runs on the main thread whichever thread
     * posts task.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    /** Milliseconds between runs. */
    public long interval = 500L;
    public boolean running;

    public BlinkTimer(final Runnable action) {
        task = new Runnable() {
            public final void run() {
                action.run();
                // running is read after the action, so clearing it during a run ends the loop
                // after that run. interval is read at each repost, so a change applies from the
                // next wait.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
