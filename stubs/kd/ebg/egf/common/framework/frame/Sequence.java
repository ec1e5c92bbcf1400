/*
 * Stand-in for the gateway host's sequence numbers: eight digits, counting on from the clock.
 */
package kd.ebg.egf.common.framework.frame;

import java.util.concurrent.atomic.AtomicLong;

public class Sequence {
    private static final long LIMIT = 100_000_000L;
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() % LIMIT);

    public static String gen8Sequence() {
        return String.format("%08d", NEXT.getAndIncrement() % LIMIT);
    }
}
