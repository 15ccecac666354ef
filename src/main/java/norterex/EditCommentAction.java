/*
 * A menu action with a caller-given label that passes the comment to the provider, which edits its
 * row.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the dialog that edits a comment.
 */
public final class EditCommentAction extends MenuAction {
    private final AbstractHostingProvider provider;
    private final EditableComment comment;
    private final RepositoryRef ref;

    public EditCommentAction(@NotNull AbstractHostingProvider provider, @NotNull String name, @NotNull EditableComment comment,
                             @NotNull RepositoryRef ref) {
        super(name);
        this.provider = provider;
        this.comment = comment;
        this.ref = ref;
    }

    @Override
    public void run() {
        // The cast requires the comment to also be a CommentRow; otherwise it throws
        // ClassCastException.
        provider.editCommentRow(ref, (CommentRow) comment);
    }
}
