package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * One row of a RowBuffer: the commit's node.
 */
public class GraphRowEntry {

    /**
     * The node is fixed for the entry's lifetime.
     */
    private final GraphNode node;

    public GraphRowEntry(@NotNull GraphNode node) {
        this.node = node;
    }

    @NotNull
    public GraphNode node() {
        return node;
    }
}
