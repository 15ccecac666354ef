package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The rows of a commit graph in display order, and those of them laid out so far.
 */
public class RowBuffer {

    private final List rows = new ArrayList();
    private final List laidOut = new ArrayList();

    public RowBuffer(@NotNull CommitGraph graph) {
        // Rows follow the graph's key order; laidOut starts empty and only grows.
        for (Object key : graph.keys()) {
            rows.add(new GraphRowEntry(graph.node(key)));
        }
    }

    @NotNull
    public List rows() {
        // The buffer's own list, so changes to it show here.
        return rows;
    }

    @NotNull
    public List laidOut() {
        return laidOut;
    }

    public void addLaidOut(@NotNull GraphRowEntry entry) {
        laidOut.add(entry);
    }
}
