package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: PendingIntents with equal intents and the same code are one
 * and the same, so each gets its own code.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code not handed out before in this process. */
    public static int next() {
        return last.incrementAndGet();
    }
}
