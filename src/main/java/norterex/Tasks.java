package norterex;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs work later, one task after the other, off the caller's thread.
 */
public final class Tasks {
    private static final Log LOG = LogFactory.getLog("norterex.tasks");
    /**
     * One thread for all tasks: they run in submission order, never two at once. The thread is a
     * daemon, so pending tasks do not hold the JVM open.
     */
    private static final Executor LATER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "norterex-later");
        thread.setDaemon(true);
        return thread;
    });

    private Tasks() {
    }

    /**
     * The program's display, or null when there is none.
     */
    @Nullable
    static Display getDisplay() {
        // Looked up through the threads: Display.getDefault() would make one here when there is none.
        return Thread.getAllStackTraces().keySet().stream().map(Display::findDisplay).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public static void runLater(@NotNull Runnable task, @NotNull Object owner) {
        LATER.execute(() -> {
            try {
                task.run();
            }
            catch (RuntimeException e) {
                // Logged with the owner instead of thrown on; Errors are not caught and still end
                // the task.
                LOG.error("A task of " + owner + " failed", e);
            }
        });
    }
}
