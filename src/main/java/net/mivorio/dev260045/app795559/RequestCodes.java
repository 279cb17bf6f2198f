package net.mivorio.dev260045.app795559;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique while the process lives. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code no earlier call returned. */
    static int next() {
        return last.incrementAndGet();
    }
}
