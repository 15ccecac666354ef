package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The line from a commit down to one of its parents. As drawn, parent() is the node above that it
 * comes from and child() the node below that it runs to; childKey() and parentKey() name the two
 * commits (the child commit above, the parent commit below). The edge keeps its column in each
 * row's table; an edge outside the tables has a set start and end, and a link to the edge it joins.
 */
public class GraphEdge {

    private final GraphNode from;
    private final GraphNode to;
    private final boolean merged;
    /**
     * Maps each row to its table column. It is a TreeMap so that lastLaneOr finds the highest row.
     */
    private final TreeMap lanes = new TreeMap();
    private final List targets = new ArrayList();
    private final List tags = new ArrayList();
    private boolean fixed;
    /**
     * fixedRow and resumeRow stay null until their setters run.
     */
    private Integer fixedRow;
    private Integer resumeRow;
    /**
     * startRow and endRow are -1 until set, so laneIn matches neither of them for any row of 0 or
     * above.
     */
    private int startRow = -1;
    private int startLane;
    private EdgeStyle startStyle;
    private int endRow = -1;
    private int endLane;
    GraphEdge link;

    /**
     * @param child  the node of the child commit, above
     * @param parent the node of the parent commit, below
     * @param merged false for an edge drawn in pieces: broken for length, or joining another edge
     */
    public GraphEdge(@NotNull GraphNode child, @NotNull GraphNode parent, boolean merged) {
        this.from = child;
        this.to = parent;
        this.merged = merged;
    }

    @NotNull
    public GraphNode parent() {
        // Returns from, which holds the constructor's child argument: the node above.
        return from;
    }

    @NotNull
    public GraphNode child() {
        return to;
    }

    @NotNull
    public Object childKey() {
        return from.key();
    }

    @NotNull
    public Object parentKey() {
        return to.key();
    }

    boolean isMerged() {
        return merged;
    }

    public boolean isFixed() {
        return fixed;
    }

    void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * @return the last row the edge is drawn in before it breaks, or null
     */
    @Nullable
    public Integer fixedRow() {
        return fixedRow;
    }

    public void setFixedRow(int row) {
        fixedRow = row;
    }

    /**
     * @return the row a broken edge is drawn again from, or null
     */
    @Nullable
    public Integer row() {
        return resumeRow;
    }

    public void setResumeRow(int row) {
        resumeRow = row;
    }

    /**
     * Other nodes whose line this edge carries on.
     */
    @NotNull
    public List targets() {
        return targets;
    }

    /**
     * The edge carries the new node's line in place of the old one's.
     */
    public void redirect(@NotNull GraphNode oldTarget, @NotNull GraphNode newTarget) {
        // Removes one occurrence of the old target. The new target is added at the end.
        targets.remove(oldTarget);
        targets.add(newTarget);
    }

    @NotNull
    public List tags() {
        return tags;
    }

    /**
     * The edge goes on as the other one, which it meets below the given row.
     */
    public void link(int row, @NotNull GraphEdge other) {
        link = other;
    }

    public void setStart(int row, int lane, @NotNull EdgeStyle style) {
        startRow = row;
        startLane = lane;
        startStyle = style;
    }

    public void setEnd(int row, int lane, @NotNull EdgeStyle style) {
        endRow = row;
        endLane = lane;
    }

    void record(int row, int lane) {
        lanes.put(row, lane);
    }

    /**
     * @return the edge's column in the table of that row, or null if it is in none there
     */
    @Nullable
    Integer tableLane(int row) {
        return (Integer) lanes.get(row);
    }

    /**
     * @return the column where the edge is drawn in that row, or null
     */
    @Nullable
    Integer laneIn(int row) {
        // The end wins when start and end fall in the same row. After both, the table lane is
        // used.
        if (row == endRow) {
            return endLane;
        }
        if (row == startRow) {
            return startLane;
        }
        return tableLane(row);
    }

    boolean isBent() {
        return startStyle == EdgeStyle.BENT;
    }

    int endRow() {
        return endRow;
    }

    /**
     * @return the column where the edge meets the node (one of its two ends), else -1
     */
    public int laneAt(@NotNull GraphNode node) {
        if (node != from && node != to) {
            return -1;
        }
        // A node end with no lane falls back to the node's own column.
        Integer lane = laneIn(node.row());
        return lane != null ? lane : node.column();
    }

    /**
     * @return the edge's column in the last row whose table held it, or the default if none did
     */
    public static int lastLaneOr(@NotNull GraphEdge edge, int def) {
        // Uses the highest row's lane. For example, lanes {3:1, 5:2} give 2.
        return edge.lanes.isEmpty() ? def : (Integer) edge.lanes.lastEntry().getValue();
    }
}
