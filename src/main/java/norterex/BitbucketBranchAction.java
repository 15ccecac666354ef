package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Action that accepts a pull request's source together with a branch name, then refreshes the
 * pull request's repository.
 */
class BitbucketBranchAction extends BitbucketAction {

    private final BitbucketRepositoryItem pullRequest;
    private final String branchName;

    /**
     * branchName may be null and is passed on to the context unchanged.
     */
    public BitbucketBranchAction(@NotNull BitbucketRepositoryItem pullRequest, @Nullable String branchName,
                                 Preferences context) {
        super(context);
        this.pullRequest = pullRequest;
        this.branchName = branchName;
    }

    @Override
    protected void execute(@NotNull RepositoryKey key, @NotNull ActionContext ctx, @NotNull Selection sel,
                           @NotNull Window w, @NotNull Shell shell, @NotNull Refresher ref, @NotNull Notifier notifier,
                           @NotNull Listener listener, @NotNull ProgressListener progress) {
        ctx.fetchPullRequest(pullRequest.getSource(), branchName);
        // Refresh runs after the fetch so the view reflects what the context just took in.
        ref.refresh(pullRequest.getKey());
    }

}
