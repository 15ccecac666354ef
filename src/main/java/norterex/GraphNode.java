package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A commit in the layout: its row, its lane once placed (also called its column, where its edges
 * meet it), its span, the edges that cross its row, and the broken edges waiting to be resumed.
 */
public class GraphNode {

    private final Object key;
    private final LaneSpan span = new LaneSpan();
    private final List edges = new ArrayList();
    private final List pendingEdges = new ArrayList();
    /**
     * -1 means not set yet. isPlaced looks only at the lane, not the row.
     */
    private int row = -1;
    private int lane = -1;

    GraphNode(@NotNull Object key) {
        this.key = key;
    }

    @NotNull
    public Object key() {
        return key;
    }

    public boolean isPlaced() {
        return lane >= 0;
    }

    public int row() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setLane(int lane) {
        this.lane = lane;
    }

    public int column() {
        return lane;
    }

    /**
     * Column and lane are one field, so setColumn and setLane do the same thing.
     */
    public void setColumn(int column) {
        lane = column;
    }

    @NotNull
    public LaneSpan span() {
        return span;
    }

    @NotNull
    public List edges() {
        return edges;
    }

    @NotNull
    public List pendingEdges() {
        return pendingEdges;
    }
}
