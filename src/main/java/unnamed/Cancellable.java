package unnamed;

/**
 * A flag one thread sets to ask a long task on another thread to stop. The task polls it and
 * returns normally once it is set.
 */
public interface Cancellable {

    void cancel();

    boolean isCancelled();
}
