package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A comment of a view, under a label that tells where it was made; a reply has the comment it
 * answers as parent.
 */
public abstract class CommentBase implements CommentItem {
    private final DatedEntry entry;
    private final String label;
    /**
     * Set from within the package. Null for a comment that is not a reply.
     */
    CommentBase parent;

    protected CommentBase(@NotNull DatedEntry entry, @NotNull String label) {
        this.entry = entry;
        this.label = label;
    }

    @Override
    @NotNull
    public DatedEntry getEntry() {
        return entry;
    }

    @Nullable
    public CommentBase getParent() {
        return parent;
    }

    /**
     * A deleted comment, kept for its replies, can't be edited.
     */
    public boolean isEditable() {
        return !entry.isDeleted();
    }

    @Override
    public void addTo(@NotNull GraphEvent collector) {
        // Added as "label: author: text".
        collector.addText(label + ": " + entry.getAuthor().getName() + ": " + entry.getText());
    }
}
