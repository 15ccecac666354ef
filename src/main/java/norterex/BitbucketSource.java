package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The source of a Bitbucket pull request: the branch that it merges, and the pull request's id.
 */
public final class BitbucketSource extends RemoteBranch {
    /**
     * This is the pull request whose source this branch is.
     */
    private final EntryId pullRequest;

    /**
     * commit is null when the pull request's JSON has no source hash.
     */
    public BitbucketSource(@NotNull EntryId pullRequest, @NotNull String repository, @NotNull String branch, @Nullable String commit) {
        super(repository, branch, commit);
        this.pullRequest = pullRequest;
    }

    @NotNull
    public EntryId getPullRequest() {
        return pullRequest;
    }
}
