package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A node of the branch tree that stands for a pull request.
 */
public abstract class PullRequestNodeBase implements BranchTreeItem {
    private final PullRequestItem pullRequest;

    protected PullRequestNodeBase(@NotNull PullRequestItem pullRequest) {
        this.pullRequest = pullRequest;
    }

    @NotNull
    public PullRequestItem getPullRequest() {
        return pullRequest;
    }

    /**
     * Describes the pull request in the text that the event builds (the node's tool tip).
     */
    public static void handleEvent(@NotNull PullRequestItem item, @NotNull GraphEvent event) {
        RemoteBranch source = item.getSourceBranch();
        // For example "#7 Fix of SOURCE (incoming)"; the suffix only for an open pull request from
        // another repository.
        event.addText(item + " of " + source + (item.getStatus().isIncoming() ? " (incoming)" : ""));
    }
}
