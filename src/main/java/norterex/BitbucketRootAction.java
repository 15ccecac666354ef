package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Action that deletes a single existing comment through the action context; the comment is fixed at
 * construction and the owning handler is kept alongside it.
 */
class BitbucketRootAction extends BitbucketAction {

    private final BitbucketComment target;
    private final BitbucketCommentHandler owner;

    BitbucketRootAction(BitbucketCommentHandler owner, Preferences prefs, BitbucketComment target) {
        super(prefs);
        this.owner = owner;
        this.target = target;
    }

    @Override
    protected void execute(@NotNull RepositoryKey key, @NotNull ActionContext ctx, @NotNull Selection sel, @NotNull Window w,
                           @NotNull Shell shell, @NotNull Refresher refresher, @NotNull Notifier notifier,
                           @NotNull Listener listener, @NotNull ProgressListener progress) {
        ctx.deleteComment(target);
    }
}
