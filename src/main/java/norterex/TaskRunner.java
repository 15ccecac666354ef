package norterex;

import java.util.concurrent.Executor;

/**
 * Runs the background work of a comparison.
 */
public interface TaskRunner extends Executor {
    /**
     * A new daemon thread per task; tasks run side by side, unqueued.
     */
    TaskRunner BACKGROUND = task -> {
        Thread thread = new Thread(task, "norterex-task");
        thread.setDaemon(true);
        thread.start();
    };
}
