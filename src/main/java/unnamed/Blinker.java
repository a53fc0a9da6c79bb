package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop; the screens blink the
 * current time with it while paused. Starting a running blinker or stopping a stopped one does
 * nothing.
 */
public final class Blinker {

    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** The first run comes one period after the start. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
