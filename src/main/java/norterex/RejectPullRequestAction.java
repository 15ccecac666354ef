/*
 * Builds a menu action for a pull request. After the user confirms, it runs the comment handler's
 * reject task on the hosting context's progress listener and then refreshes the item's pull
 * requests.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Rejects (declines) a pull request once the user confirms it, and refreshes the pull requests.
 */
public final class RejectPullRequestAction extends MenuAction {
    private final PullRequestItem item;
    private final HostingContext context;
    private final CommentHandler handler;
    private final HostingRepoInfo info;
    private final Runnable notify;

    public RejectPullRequestAction(@NotNull PullRequestItem item, @NotNull RepositoryRef ref, @NotNull HostingContext context,
                                   @NotNull ViewState state, @NotNull Preferences prefs, @NotNull CommentHandler handler,
                                   @NotNull HostingRepoInfo info, @NotNull Runnable notify) {
        super("Reject " + info.getDisplayName());
        this.item = item;
        this.context = context;
        this.handler = handler;
        this.info = info;
        this.notify = notify;
    }

    @Override
    public void run() {
        DialogFactory.confirm(getName(), "Reject the " + info.getLowerCaseName() + " " + item + "?", () -> {
            // notify runs before the task, whether or not the reject then succeeds.
            notify.run();
            ProgressListener progress = context.getProgressListener();
            try {
                handler.createRejectTask(item).run(null, progress);
            }
            catch (Exception e) {
                // A failure becomes a notification (text "null" when the exception has no message)
                // and returns before the refresh, so the list is reloaded only after a successful
                // reject.
                Notification.create("sgPullRequestRejectFailed", null, getName() + " failed", String.valueOf(e.getMessage()), false, progress);
                return;
            }
            item.getConfiguration().refreshPullRequests();
        });
    }
}
