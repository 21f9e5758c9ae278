package concurrent;

import java.util.concurrent.Executor;

/**
 * Runs each task directly on the calling thread.
 */
public final class DirectExecutor implements Executor {

    /**
     * Shared single instance; the class holds no state, so one is enough.
     */
    public static final DirectExecutor INSTANCE = new DirectExecutor();

    @Override
    public void execute(Runnable runnable) {
        // Runs synchronously on the caller's thread, so exceptions from the task reach the caller
        // of execute.
        runnable.run();
    }
}
