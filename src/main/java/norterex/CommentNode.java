/*
 * Holds a line comment as a view row together with its replies, kept in the order they are added;
 * addChild also points each reply back at this node through its parent link.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A comment of a line, with its replies.
 */
public final class CommentNode extends CommentRow {
    private final List<CommentNode> children = new ArrayList<>();

    public CommentNode(@NotNull DatedEntry entry, @NotNull String label, @NotNull RemoteSettings settings) {
        super(entry, label, settings);
    }

    public void addChild(@NotNull CommentNode child) {
        children.add(child);
        // Adding a child that already belongs to another node changes its parent link, but the
        // child also stays in the first node's list.
        child.parent = this;
    }

    @NotNull
    public List<CommentNode> getChildren() {
        return children;
    }
}
