package ae.mivotro.MisharyRashidAlafasymp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique while the process lives, so equal intents do not collapse into one.
 */
public class PendingIntentIds {
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
