/*
 * Labels a local branch that was made from a Bitbucket pull request.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The local branch of a fetched Bitbucket pull request.
 */
public final class BitbucketRemoteComment extends LocalComment {
    private final HostingRepoInfo info;

    public BitbucketRemoteComment(@NotNull PullRequestMatcher matcher, @NotNull BranchEntry entry, @NotNull HostingRepoInfo info) {
        super(matcher, entry);
        this.info = info;
    }

    @Override
    public String toString() {
        // Gives the branch's short name followed, in parentheses, by the display name and the
        // matched pull request.
        return getBranch().getShortName() + " (" + info.getDisplayName() + " " + getMatcher().getItem() + ")";
    }
}
