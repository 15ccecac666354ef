package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What hosting providers need of the program: where tasks report, the log of what the user did (the
 * context is its own usage tracker) and the running of commands (and its own command
 * executor, which runs them at once).
 */
public class HostingContext {
    private static final Log LOG = LogFactory.getLog("norterex.hosting");

    private final ProgressListener progressListener;

    public HostingContext(@NotNull ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @NotNull
    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * Tracking only writes a debug log line.
     */
    @NotNull
    public HostingContext getUsageTracker() {
        return this;
    }

    public void track(@NotNull String action) {
        LOG.debug("Used: " + action);
    }

    @NotNull
    public HostingContext getCommandExecutor() {
        return this;
    }

    /**
     * The task name is set before the run. The command runs on the caller's thread with a monitor
     * that nobody else holds, so nothing cancels it.
     */
    public void execute(@NotNull DeleteCommentsCommand command, @NotNull TaskName name) {
        progressListener.setTask(name.toString());
        command.run(new TaskMonitor());
    }
}
