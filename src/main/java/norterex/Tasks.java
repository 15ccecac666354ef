package norterex;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * Runs work later, one task after the other, off the caller's thread.
 */
public final class Tasks {
    private static final Log LOG = LogFactory.getLog("norterex.tasks");
    private static final Executor LATER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "norterex-later");
        thread.setDaemon(true);
        return thread;
    });

    private Tasks() {
    }

    public static void runLater(@NotNull Runnable task, @NotNull Object owner) {
        LATER.execute(() -> {
            try {
                task.run();
            }
            catch (RuntimeException e) {
                LOG.error("A task of " + owner + " failed", e);
            }
        });
    }
}
