package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the tasks that change a hosting service's comments and pull requests.
 */
public interface CommentHandler {
    /**
     * Deleting gives a step of DeleteCommentsCommand, not a HostingAction like the other tasks.
     */
    @NotNull
    DeleteCommentsCommand.Step createDeleteTask(@NotNull DatedEntry comment, @NotNull RepositoryRef ref, @NotNull CommentTarget target,
                                                @NotNull ViewState state, @NotNull ProgressListener progress);

    /**
     * For edits and replies, target may be null. The text replaces or answers the given comment.
     */
    @NotNull
    HostingAction createEditTask(@NotNull DatedEntry comment, @NotNull String text, @NotNull RepositoryRef ref, @Nullable Object target,
                                 @NotNull ViewState state, @NotNull ProgressListener progress);

    @NotNull
    HostingAction createReplyTask(@NotNull DatedEntry comment, @NotNull String text, @NotNull RepositoryRef ref, @Nullable Object target,
                                  @NotNull ViewState state, @NotNull ProgressListener progress);

    /**
     * A new comment of the pull request, or of a line of a file if path is given.
     */
    @NotNull
    HostingAction createCommentTask(@NotNull PullRequestItem item, @Nullable FilePath path, int line, @NotNull String text);

    /**
     * A task on the pull request as a whole, with no text or line.
     */
    @NotNull
    HostingAction createRejectTask(@NotNull PullRequestItem item);
}
