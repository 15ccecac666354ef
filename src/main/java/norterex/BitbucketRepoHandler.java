package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Tree node for one Bitbucket pull request. The base class is set up with the item, settings and
 * Bitbucket info, and every graph event is handed to PullRequestNodeBase.handleEvent along with
 * the stored item.
 */
class BitbucketRepoHandler extends PullRequestNode {

    private final BitbucketRepositoryItem pullRequest;

    public BitbucketRepoHandler(@NotNull BitbucketRepositoryItem pullRequest, @NotNull RemoteSettings settings) {
        super(pullRequest, settings, BitbucketInfo.INFO);
        this.pullRequest = pullRequest;
    }

    @Override
    public void handle(@NotNull GraphEvent event, @NotNull EventContext context) {
        PullRequestNodeBase.handleEvent(pullRequest, event);
    }
}
