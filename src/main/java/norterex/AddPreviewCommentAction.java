package norterex;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the dialog of a new comment of a pull request, made in the diff of one of its commits: of
 * the lines of a file (inline), else of the whole pull request.
 */
public final class AddPreviewCommentAction extends MenuAction {
    private final AbstractHostingProvider provider;
    private final ProgressListener monitor;
    private final PullRequestItem item;
    private final RepositoryRef ref;
    private final FilePath path;
    private final boolean inline;
    private final int lastLine;

    public AddPreviewCommentAction(@NotNull AbstractHostingProvider provider, @NotNull String name, @NotNull HostingConfiguration configuration,
                                   @NotNull ProgressListener monitor, @NotNull PullRequestItem item, @NotNull RepositoryRef ref,
                                   @NotNull EntryType commit, @NotNull FilePath path, int firstLine, boolean inline, int lastLine) {
        super(name);
        this.provider = provider;
        this.monitor = monitor;
        this.item = item;
        this.ref = ref;
        this.path = path;
        this.inline = inline;
        this.lastLine = lastLine;
    }

    /**
     * Bitbucket anchors a comment at one line: the last one.
     */
    @Override
    public void run() {
        // The item is passed only when its configuration has local info for it, else null. The
        // lambda's ref parameter hides the field; only item, path (when inline), lastLine and the
        // text reach createCommentTask.
        provider.runCommentDialog(() -> DialogFactory.createDialog(Collections.singletonList(item), provider.providerName,
                        provider.prefs.getSettingsRoot().getTheme().getName(), monitor),
                null, item.getConfiguration().getLocalInfo(item) != null ? item : null, ref, "Add Comment",
                (target, text, ref, prefs) -> provider.getCommentHandler().createCommentTask(item, inline ? path : null, lastLine, text),
                monitor);
    }
}
