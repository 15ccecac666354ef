/*
 * Builds a menu action that opens a reply dialog for one comment through the provider's
 * comment-dialog runner, using the editor font from the provider's appearance preferences.
 */
package norterex;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the dialog of a reply to a comment.
 */
public final class ReplyCommentAction extends MenuAction {
    private final AbstractHostingProvider provider;
    private final DatedEntry comment;
    private final RepositoryRef ref;

    public ReplyCommentAction(@NotNull AbstractHostingProvider provider, @NotNull String name, @NotNull DatedEntry comment,
                              @NotNull RepositoryRef ref) {
        super(name);
        this.provider = provider;
        this.comment = comment;
        this.ref = ref;
    }

    @Override
    public void run() {
        ProgressListener monitor = provider.context.getProgressListener();
        // The dialog offers only the comment's own target. On submit, the handler builds the reply
        // task from the comment, the entered text, the chosen target and the same progress
        // listener.
        provider.runCommentDialog(() -> CommentDialog.createReplyDialog(Collections.singletonList(comment.getTarget()),
                        provider.prefs.getAppearance().getEditorFont().getValue(), monitor),
                comment, null, ref, "Reply Comment",
                (target, text, r, prefs) -> provider.getCommentHandler().createReplyTask(comment, text, r, target, provider.viewState, monitor),
                monitor);
    }
}
