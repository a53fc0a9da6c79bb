package unnamed;

/**
 * The plain {@link Cancellable}: a volatile flag, set once and never cleared.
 */
public class SimpleCancellable implements Cancellable {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
