package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A comment that a view offers to edit, reply to and delete.
 */
public abstract class EditableComment extends CommentBase {
    /**
     * The constructor is protected, so only a subclass creates one.
     */
    protected EditableComment(@NotNull DatedEntry entry, @NotNull String label) {
        super(entry, label);
    }
}
