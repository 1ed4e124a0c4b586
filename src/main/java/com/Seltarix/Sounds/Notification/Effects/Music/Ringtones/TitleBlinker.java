package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every intervalMillis on the main thread. The owner starts it by posting task
 * on handler and setting running; task then re-posts itself for as long as running stays set.
 */
public class TitleBlinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public long intervalMillis = 500L;
    public boolean running;

    public TitleBlinker(final Runnable blink) {
        this.task = new Runnable() {
            @Override
            public void run() {
                if (TitleBlinker.this.running) {
                    blink.run();
                    TitleBlinker.this.handler.postDelayed(this, TitleBlinker.this.intervalMillis);
                }
            }
        };
    }

    public void stop() {
        this.handler.removeCallbacks(this.task);
        this.running = false;
    }
}
