/*
 * Shows a pull request in the branch tree together with its repository's hosting info. Events get
 * the text from the shared handler, and toString puts the repository's display name first.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The branch tree's node of a pull request.
 */
public class PullRequestNode extends PullRequestNodeBase {
    private final HostingRepoInfo info;

    public PullRequestNode(@NotNull PullRequestItem pullRequest, @NotNull RemoteSettings settings, @NotNull HostingRepoInfo info) {
        super(pullRequest);
        this.info = info;
    }

    public void handle(@NotNull GraphEvent event, @NotNull EventContext context) {
        handleEvent(getPullRequest(), event);
    }

    @Override
    public String toString() {
        return info.getDisplayName() + " " + getPullRequest();
    }
}
