package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the task that a comment dialog runs with its text.
 */
public interface CommentSubmitHandler {
    /**
     * target is the dialog's target and may be null. The task is then run with that same target.
     */
    @NotNull
    HostingAction create(@Nullable Object target, @NotNull String text, @NotNull RepositoryRef ref, @NotNull Preferences preferences);
}
