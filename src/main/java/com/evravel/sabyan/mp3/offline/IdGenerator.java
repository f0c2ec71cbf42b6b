package com.evravel.sabyan.mp3.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing ids, such as PendingIntent request codes; safe from any thread.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
