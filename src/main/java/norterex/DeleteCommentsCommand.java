package norterex;

import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * Deletes comments, a step per target (the comments of one pull request or commit).
 */
public final class DeleteCommentsCommand {
    /**
     * Deletes a target's comments.
     */
    public interface Step {
        /**
         * @param timeout     the time the step may take in ms, 0 for any
         * @param pumpEvents  the step runs on the display thread, which should keep answering
         */
        void run(@NotNull RepositoryRef ref, @NotNull CommentTarget target, @NotNull DeleteCommentsCommand command, long timeout,
                 @NotNull TaskMonitor monitor, boolean pumpEvents, @NotNull Visibility visibility, @NotNull Settings settings,
                 @NotNull ProgressListener progress);
    }

    private final RepositoryRef ref;
    private final Set targets;
    private final ViewState state;
    private final ProgressListener progress;
    private final Step step;

    public DeleteCommentsCommand(@NotNull RepositoryRef ref, @NotNull Set targets, @NotNull ViewState state, @NotNull ProgressListener progress,
                                 @NotNull Step step) {
        this.ref = ref;
        this.targets = targets;
        this.state = state;
        this.progress = progress;
        this.step = step;
    }

    /**
     * Runs the step of each target until the monitor is cancelled.
     */
    public void run(@NotNull TaskMonitor monitor) {
        // Targets run in the set's iteration order. Cancelling is checked only between targets, so
        // a step that is already running is never interrupted.
        for (Object target : targets) {
            if (monitor.isCancelled()) {
                return;
            }
            // A timeout of 0 lets each step take any time. Events are pumped only when this runs
            // on a display thread, where Display.getCurrent is not null.
            step.run(ref, (CommentTarget) target, this, 0, monitor, Display.getCurrent() != null, Visibility.DEFAULT, Settings.DEFAULT, progress);
        }
    }
}
