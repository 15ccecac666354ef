/*
 * Opens the add-comment dialog for one Bitbucket pull request and turns the entered text into a
 * new comment on the whole pull request.
 */
package norterex;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Works on a Bitbucket pull request: opens the dialog of a comment of it. A pull request with a local
 * copy is checked first (see AbstractHostingProvider.runCommentDialog).
 */
public final class BitbucketWorker extends Worker {
    private final BitbucketRepositoryItem item;
    private final RepositoryRef ref;
    private final HostingContext context;
    private final Preferences prefs;

    public BitbucketWorker(@NotNull BitbucketRepositoryItem item, @NotNull RepositoryRef ref, @NotNull HostingContext context,
                           @NotNull ViewState state, @NotNull Preferences prefs) {
        super("Comment " + BitbucketInfo.INFO.getDisplayName());
        this.item = item;
        this.ref = ref;
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public void run() {
        AbstractHostingProvider provider = item.getConfiguration().getProvider();
        ProgressListener progress = context.getProgressListener();
        provider.runCommentDialog(() -> DialogFactory.createDialog(Collections.singletonList(item), BitbucketInfo.INFO.getName(),
                        prefs.getSettingsRoot().getTheme().getName(), progress),
                null, item.getConfiguration().getLocalInfo(item) != null ? item : null, ref, "Add Comment",
                (target, text, r, p) -> provider.getCommentHandler().createCommentTask(item, null, 0, text), progress);
    }
}
