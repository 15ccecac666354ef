package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A task on a hosting service: it loads comments, or makes or changes one.
 */
public interface HostingAction {
    /**
     * Runs the task, throwing what fails.
     *
     * @param target what the task's dialog had chosen, if anything
     */
    void run(@Nullable Object target, @NotNull ProgressListener progress);
}
