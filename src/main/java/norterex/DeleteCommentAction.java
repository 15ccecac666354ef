/*
 * A menu action that shows the comment's text in a confirmation dialog and then asks the provider
 * to delete that one comment from the referenced repository.
 */
package norterex;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Deletes a comment once the user confirms it.
 */
public final class DeleteCommentAction extends MenuAction {
    private final AbstractHostingProvider provider;
    private final EditableComment comment;
    private final RepositoryRef ref;

    public DeleteCommentAction(@NotNull AbstractHostingProvider provider, @NotNull String name, @NotNull EditableComment comment,
                               @NotNull RepositoryRef ref) {
        super(name);
        this.provider = provider;
        this.comment = comment;
        this.ref = ref;
    }

    @Override
    public void run() {
        // The deletion is handed to the dialog as a callback rather than run here; the list passed
        // to the provider holds only this comment.
        DialogFactory.confirm(getName(), "Delete the comment?\n\n" + comment.getEntry().getText(),
                () -> provider.deleteComments(ref.getKey(), Collections.singletonList(comment)));
    }
}
