package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Action that fetches a pull request's source into a branch of the given name, then refreshes the
 * pull request's repository.
 */
class BitbucketBranchAction extends BitbucketAction {

    private final BitbucketRepositoryItem pullRequest;
    private final String branchName;

    /**
     * branchName may be null and is passed on to the context unchanged.
     */
    public BitbucketBranchAction(@NotNull BitbucketRepositoryItem pullRequest, @Nullable String branchName,
                                 Preferences prefs) {
        super(prefs);
        this.pullRequest = pullRequest;
        this.branchName = branchName;
    }

    @Override
    protected void execute(@NotNull RepositoryKey key, @NotNull ActionContext ctx, @NotNull Selection sel,
                           @NotNull Window w, @NotNull Shell shell, @NotNull Refresher refresher, @NotNull Notifier notifier,
                           @NotNull Listener listener, @NotNull ProgressListener progress) {
        ctx.fetchPullRequest(pullRequest.getSource(), branchName);
        // Refresh runs after the fetch so the view reflects what the context just took in.
        refresher.refresh(pullRequest.getKey());
    }

}
