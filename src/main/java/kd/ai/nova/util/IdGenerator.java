/*
 * Hands out process-wide unique IDs, one per call, for internal span and request IDs.
 */
package kd.ai.nova.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * ID 生成器
 */
public final class IdGenerator {

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private IdGenerator() {
    }

    public static long getNextId() {
        return NEXT_ID.incrementAndGet();
    }
}
