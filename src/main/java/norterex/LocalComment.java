package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The local branch pr/N of a fetched pull request, as the branch tree shows it: with the node of its
 * pull request while that is incoming.
 */
public class LocalComment extends BranchEntry implements BranchTreeItem {
    private final PullRequestMatcher matcher;
    /**
     * Null while no incoming pull request node is linked to this branch.
     */
    private PullRequestNodeBase pullRequestNode;

    public LocalComment(@NotNull PullRequestMatcher matcher, @NotNull BranchEntry entry) {
        // Copies the entry through BranchEntry, so this wraps the branch rather than replacing it.
        super(entry);
        this.matcher = matcher;
    }

    @NotNull
    public PullRequestMatcher getMatcher() {
        return matcher;
    }

    @Nullable
    public PullRequestNodeBase getPullRequestNode() {
        return pullRequestNode;
    }

    public void setPullRequestNode(@Nullable PullRequestNodeBase pullRequestNode) {
        this.pullRequestNode = pullRequestNode;
    }
}
