/*
 * A menu action named after the hosting's display name. When run, it calls notify first and then
 * has the item fetch, reporting to the context's progress listener.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Fetches a pull request into its local branch pr/N.
 */
public final class FetchPullRequestAction extends MenuAction {
    private final PullRequestItem item;
    private final HostingContext context;
    private final Runnable notify;

    public FetchPullRequestAction(@NotNull PullRequestItem item, @NotNull RepositoryRef ref, @NotNull HostingContext context,
                                  @NotNull ViewState state, @NotNull HostingRepoInfo info, @NotNull Runnable notify) {
        super("Fetch " + info.getDisplayName());
        this.item = item;
        this.context = context;
        this.notify = notify;
    }

    @Override
    public void run() {
        notify.run();
        item.fetch(context.getProgressListener());
    }
}
