package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The review comments of a commit, shown as one entry.
 */
public final class CommentGroup {
    /**
     * Kept as passed, not copied, so later changes to the list show through getComments.
     */
    private final List comments;

    public CommentGroup(@NotNull List comments) {
        this.comments = comments;
    }

    @NotNull
    public List getComments() {
        return comments;
    }
}
