package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Tree node for one Bitbucket repository item; graph events are routed to the shared pull request
 * handling for that item.
 */
class BitbucketRepoHandler extends PullRequestNode {

    private final BitbucketRepositoryItem repository;

    public BitbucketRepoHandler(@NotNull BitbucketRepositoryItem repository, @NotNull RemoteSettings context) {
        super(repository, context, BitbucketInfo.INFO);
        this.repository = repository;
    }

    @Override
    public void handle(@NotNull GraphEvent event, @NotNull EventContext constitute) {
        PullRequestNodeBase.handleEvent(repository, event);
    }
}
