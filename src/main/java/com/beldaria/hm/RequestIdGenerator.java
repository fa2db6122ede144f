package com.beldaria.hm;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so that PendingIntents made for equal intents stay apart.
 */
public final class RequestIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIdGenerator() {
    }

    /** The next request code: each call returns a larger one, from any thread. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
