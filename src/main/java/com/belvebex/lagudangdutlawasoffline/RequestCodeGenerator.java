package com.belvebex.lagudangdutlawasoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct PendingIntent request codes for the life of the process, starting at 1.
 */
public class RequestCodeGenerator {

    private static final AtomicInteger nextCode = new AtomicInteger(1);

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
