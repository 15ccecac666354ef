/*
 * Presents a comment entry as a view row; the target and the comment are both read straight from
 * the entry given to the constructor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A row of a comment view.
 */
public class CommentRow extends EditableComment implements Row {
    public CommentRow(@NotNull DatedEntry entry, @NotNull String label, @NotNull RemoteSettings settings) {
        super(entry, label);
    }

    @NotNull
    public CommentTarget getTarget() {
        return getEntry().getTarget();
    }

    @NotNull
    public DatedEntry getComment() {
        return getEntry();
    }
}
