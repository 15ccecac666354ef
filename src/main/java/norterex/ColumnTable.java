package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The columns of one row: the edge in each, null for an empty one. It starts as the table of the
 * row above; normalize() ends the row's changes and records each edge's column in it.
 */
public class ColumnTable {

    private final List<GraphEdge> columns = new ArrayList<>();
    private final int row;
    private final int limit;

    private ColumnTable(int row, int limit) {
        this.row = row;
        this.limit = limit;
    }

    @NotNull
    public static ColumnTable create(@NotNull GraphNode prev, int limit) {
        // Starts the row after prev with each of prev's edges at its lane in prev's row. Edges
        // without a lane there are left out.
        ColumnTable table = new ColumnTable(prev.row() + 1, limit);
        for (GraphEdge edge : (List<GraphEdge>) prev.edges()) {
            Integer lane = edge.tableLane(prev.row());
            if (lane != null) {
                // When two edges claim the same lane, the later one is inserted there and pushes
                // the earlier one right.
                table.put(lane, edge);
            }
        }
        return table;
    }

    @NotNull
    public List<GraphEdge> edges() {
        return columns;
    }

    /**
     * @return a copy of the columns, to change the table while walking them
     */
    @NotNull
    public List<GraphEdge> all() {
        return new ArrayList<>(columns);
    }

    @Nullable
    public Integer laneOf(@NotNull GraphEdge edge) {
        // The first column holding an equal edge. Null when the edge is not in the row.
        int lane = columns.indexOf(edge);
        return lane >= 0 ? lane : null;
    }

    /**
     * @return the leftmost edge that runs to the node
     */
    @Nullable
    public GraphEdge edgeOf(@NotNull GraphNode node) {
        List<GraphEdge> edges = outgoing(node);
        return edges.isEmpty() ? null : edges.get(0);
    }

    /**
     * @return the edges that run to the node, leaving the table there
     */
    @NotNull
    public List<GraphEdge> outgoing(@NotNull GraphNode node) {
        List<GraphEdge> edges = new ArrayList<>();
        for (GraphEdge edge : columns) {
            // Empty columns are skipped. The child must be the very same node.
            if (edge != null && edge.child() == node) {
                edges.add(edge);
            }
        }
        return edges;
    }

    public boolean isFree(int lane) {
        // Lanes past the end count as free.
        return lane >= columns.size() || columns.get(lane) == null;
    }

    /**
     * Puts the edge at the lane; without one, at the first empty column from the lane of the node
     * it comes from. An edge already there moves right with those after it.
     */
    public void place(@NotNull GraphEdge edge, @Nullable Integer lane) {
        // Without a lane, the search starts at the parent's column and moves right to the first
        // free one. With parent column 1 and columns e0 e1 null, the edge goes to 2.
        int at = lane != null ? lane : edge.parent().column();
        if (lane == null) {
            while (!isFree(at)) {
                at++;
            }
        }
        // With a given lane, an occupant there is pushed right rather than replaced.
        put(at, edge);
    }

    /**
     * Moves the edge to the lane, leaving its old column empty or else removing it.
     */
    public void moveTo(@NotNull GraphEdge edge, int lane, boolean keepGap) {
        // The edge must be in the table; otherwise indexOf gives -1 and set or remove throws.
        int old = columns.indexOf(edge);
        if (keepGap) {
            columns.set(old, null);
        } else {
            columns.remove(old);
            // Removing the old column shifts later ones left, so a target past it drops by one.
            // Moving b from 1 to 3 in a b c d gives a c b d.
            lane = lane > old ? lane - 1 : lane;
        }
        put(lane, edge);
    }

    /**
     * Takes the edge out of this row and marks it fixed or not. A fixed edge back in a table (a
     * resumed broken one) is joined by the parent's other children instead of their own edges.
     */
    public void setFixed(@NotNull GraphEdge edge, boolean fixed) {
        edge.setFixed(fixed);
        // The edge is marked even when it is not in this row.
        int lane = columns.indexOf(edge);
        if (lane >= 0) {
            // The column stays as a gap so the other edges keep their lanes.
            columns.set(lane, null);
        }
    }

    /**
     * Inserts an empty column at the lane.
     */
    public void reserve(int lane) {
        // put always inserts a null, so this shifts the lane's occupant and everything after it
        // right.
        put(lane, null);
    }

    /**
     * Makes the given number of columns from the lane empty, moving edges there to the right.
     */
    public void setSpacing(@Nullable Integer lane, int spacing) {
        // A null lane does nothing. Each occupied column in range gets a gap inserted before it.
        // With lane 1, spacing 2 and columns a b c, the result is a null null b c.
        for (int k = 0; lane != null && k < spacing; k++) {
            if (!isFree(lane + k)) {
                columns.add(lane + k, null);
            }
        }
    }

    /**
     * Drops the empty columns at the end, and all empty ones in a row wider than the limit, then
     * records each edge's column in this row.
     */
    public void normalize() {
        // Only a row wider than the limit loses its inner gaps, so edges there can change lanes.
        if (columns.size() > limit) {
            columns.removeIf(Objects::isNull);
        }
        // Trailing gaps go, so the row ends at its last edge.
        while (!columns.isEmpty() && columns.get(columns.size() - 1) == null) {
            columns.remove(columns.size() - 1);
        }
        for (int k = 0; k < columns.size(); k++) {
            if (columns.get(k) != null) {
                // Recorded after trimming, so each edge gets its final column in this row.
                columns.get(k).record(row, k);
            }
        }
    }

    private void put(int lane, GraphEdge edge) {
        // Pads with gaps so a lane past the end can be used.
        while (columns.size() < lane) {
            columns.add(null);
        }
        // A non-null edge fills an existing gap. Anything else, including a null, is inserted and
        // shifts the rest right.
        if (edge != null && isFree(lane) && lane < columns.size()) {
            columns.set(lane, edge);
        } else {
            columns.add(lane, edge);
        }
    }
}
