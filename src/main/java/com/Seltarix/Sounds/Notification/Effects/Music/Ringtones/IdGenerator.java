package com.Seltarix.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out process-wide increasing ids, used as request codes so that each PendingIntent stays
 * apart from earlier ones built from an equal intent.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * @return The next id; safe to call from any thread.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
