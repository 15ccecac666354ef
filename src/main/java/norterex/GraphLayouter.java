/*
 * Assigns each row's node a lane and the edges that cross its row, walking the buffer top to
 * bottom so that each row is built from a column table of the row above. For every row after the
 * first, layout pins and defers edges, opens edges to parents, aligns and separates them, places
 * the node's own edge, then sets the node's lane and copies the table's edges onto it. Deferred
 * edges travel down through each node's pending list and come back once their row is reached.
 * Layout options, the provider's lanes and offsets, and the source graph's parent lists and order
 * values steer each choice, while timing and optional dumps are logged.
 */
package norterex;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GraphLayouter {

    private static final Log LOG = LogFactory.get("sc.log.graph");
    private static final Log STATS_LOG = LogFactory.get("sc.log.graph.statistics");
    /**
     * Shared (false, no lane) result for placement attempts that find nothing to do, so no object
     * is made per row.
     */
    private static final EdgeSplit EMPTY_RESULT = new EdgeSplit(false, null);
    /**
     * Directory for per-step dump files; while the property is unset, dump only counts steps and
     * writes nothing.
     */
    private static final String DEBUG_DIR = PropertyLookup.get("log.graph.debugDir", null);

    /**
     * Counter giving each layouter its id, which the shown code uses only in dump file names.
     */
    private static int instanceCount = 0;

    private final CommitGraph source;
    private final LayoutOptions options;
    private final NodeInfoProvider nodeInfo;
    /**
     * Orders the deferred edges before flushDeferred places them.
     */
    private final Comparator edgeComparator;
    private final int instanceId;
    /**
     * Row offset from the options: a far edge is pinned gap rows below its child and, when its
     * parent's row is known, resumes gap rows above that parent.
     */
    private final int gap;
    /**
     * Counts every dump call, including calls that write nothing, so file names stay in call
     * order.
     */
    private int debugStep;

    public GraphLayouter(@NotNull CommitGraph source, @NotNull LayoutOptions options, @NotNull NodeInfoProvider nodeInfo) {
        this.options = options;
        this.nodeInfo = nodeInfo;
        this.source = source;
        this.edgeComparator = new EdgeComparator(source);
        this.instanceId = instanceCount++;
        this.gap = options.gap();
    }

    /**
     * Requires an empty laid-out list and no placed nodes, both checked with Check.ensure, then
     * appends each row to the laid-out list in order.
     */
    public void layout(@NotNull RowBuffer buffer) {
        List<GraphRowEntry> entries = buffer.rows();
        // Keys of the buffer's nodes; a parent outside this set is treated as lying one row past
        // the last when edge length is judged.
        Set ids = keysOf(entries);
        dump("initialization", buffer);

        Check.ensure(buffer.laidOut().isEmpty());
        for (GraphRowEntry entry : (List<GraphRowEntry>) buffer.rows()) {
            Check.ensure(!entry.node().isPlaced());
        }

        // Taken after the checks, so the stats line reports only the rows added by this call.
        int before = buffer.laidOut().size();
        long start = System.currentTimeMillis();

        int size = entries.size();
        // Rows are numbered before the main loop, so any step can compare the row of any buffer
        // node, including rows not yet laid out.
        for (int k = 0; k < size; k++) {
            entries.get(k).node().setRow(k);
        }

        int total = entries.size();
        for (int row = 0; row < total; row++) {
            GraphRowEntry item = entries.get(row);
            GraphNode node = item.node();
            initSpan(node);
            Integer providerLane = nodeInfo.lane(node.key());
            // The first row has no row above it to build a table from, so it takes the provider's
            // lane, or lane 0, and only merges spans.
            if (row == 0) {
                addLaneSpans(node, row);
                node.setLane(providerLane != null ? providerLane : 0);
                updateColumn(node);
                buffer.addLaidOut(item);
                continue;
            }

            GraphNode prev = entries.get(row - 1).node();
            // Edges deferred by earlier rows ride down in each node's pending list until
            // flushDeferred places them.
            inheritPending(node, prev);
            // Each following step reads the columns that the earlier steps left, so their order
            // matters.
            ColumnTable table = ColumnTable.create(prev, options.laneLimit());
            carryEdges(prev, node, table);
            CandidatePlan candidates = candidates(prev, table, ids);
            alignParentEdges(prev, table);
            addLaneSpans(node, row);
            List extra = extraEdges(node, table);
            LinkPlan links = buildLinks(candidates, prev, node, table);
            EdgeSplit result = resolveSplit(prev, node, table);
            // Only a suggested lane is passed on; a moved edge or an empty result leaves pickLane
            // to choose.
            Integer hint = result.found ? result.lane : null;
            Integer lane = pickLane(node, table, hint);
            table.setSpacing(lane, options.spacing());
            flushDeferred(node, table);
            table.normalize();
            // Read after flushDeferred and normalize, so every edge placed for this row is
            // counted; the provider's lane only sets where the free-lane search starts.
            node.setLane(lockedLane(node, table, providerLane));
            // The node's edge list is replaced by the table's non-null columns before link and
            // rewired edges are added on top.
            node.edges().clear();
            for (GraphEdge edge : table.edges()) {
                if (edge != null) {
                    node.edges().add(edge);
                }
            }
            // These two add edges that are not in the table, so they must follow the copy above.
            wireLinks(prev, node, table, links);
            rewire(prev, node, table, extra);
            updateColumn(node);
            buffer.addLaidOut(item);
            dump("row-done", buffer);
        }

        int after = buffer.laidOut().size();
        long end = System.currentTimeMillis();
        STATS_LOG.info("Layouting of " + (after - before) + " lines took " + (end - start) + "ms");
    }

    /**
     * Merges into the node's span the span of each parent that is not placed yet or lies in a
     * later row, first resetting that parent's span lane to the provider's offset. k == 0 marks
     * the first parent. The node's lane is read once, so every merge uses the lane it had on
     * entry.
     */
    private void addLaneSpans(GraphNode node, int row) {
        int lane = node.span().lane();
        List parents = source.parents(node.key());
        for (int k = 0; k < parents.size(); k++) {
            Object parentKey = parents.get(k);
            GraphNode parent = source.node(parentKey);
            if (!parent.isPlaced() || parent.row() > row) {
                LaneSpan parentSpan = parent.span();
                parentSpan.setLane(nodeInfo.offset(parentKey));
                node.span().merge(parentSpan, lane, k == 0);
            }
        }
    }

    /**
     * Runs at the start of each row, before addLaneSpans merges parents into the span.
     */
    private void initSpan(GraphNode node) {
        node.span().setLane(nodeInfo.offset(node.key()));
    }

    private void inheritPending(GraphNode node, GraphNode prev) {
        // Only adds references to node's list; prev's own pending list is left as it is.
        node.pendingEdges().addAll(prev.pendingEdges());
    }

    /**
     * An edge of the previous row whose fixed row is that row is pinned and moved into the node's
     * pending list, to be placed again in a later row.
     */
    private void carryEdges(GraphNode prev, GraphNode node, ColumnTable table) {
        // The previous node's own edge in the table is marked fixed before the loop, whatever its
        // fixed row.
        GraphEdge created = table.edgeOf(prev);
        if (created != null) {
            table.setFixed(created, true);
        }

        int row = prev.row();
        for (GraphEdge edge : (Iterable<GraphEdge>) prev.edges()) {
            Integer hint = edge.fixedRow();
            if (hint != null && hint == row) {
                table.setFixed(edge, true);
                node.edges().remove(edge);
                node.pendingEdges().add(edge);
            }
        }
    }

    /**
     * Gives the previous node (passed as node) a new edge to each parent that has no fixed
     * incoming edge, plus the leftmost-lane parent when keepFirst is set, placing each at the
     * provider's lane. The parents not picked are returned with the grouped edges, so buildLinks
     * can reuse an existing fixed edge for them.
     */
    private CandidatePlan candidates(GraphNode node, ColumnTable table, Set ids) {
        Object key = node.key();
        List parents = ListSorter.sorted(source.parents(key), (left, right) ->
            IntCompare.compare(source.node(left).span().lane(), source.node(right).span().lane())
        );

        if (parents.isEmpty()) {
            return new CandidatePlan(Collections.emptyList(), Collections.emptyMap());
        }

        // Existing table edges into each parent, without edges suspended at this row or edges into
        // this node.
        Map grouped = incomingByParent(node, parents, table.edges());
        List picked = new ArrayList();
        // Parents are sorted by span lane, so keepFirst opens an edge for the leftmost one even
        // when it already has a fixed edge.
        if (options.keepFirst()) {
            picked.add(parents.get(0));
        }

        for (Object parentKey : parents) {
            boolean fixed = false;
            List<GraphEdge> edges = (List<GraphEdge>) grouped.get(parentKey);
            if (edges != null) {
                for (GraphEdge edge : edges) {
                    fixed |= edge.isFixed();
                }
            }
            // A parent that already has a fixed incoming edge is left to buildLinks.
            if (!fixed && !picked.contains(parentKey)) {
                picked.add(parentKey);
            }
        }

        for (Object parentKey : picked) {
            GraphNode parent = source.node(parentKey);
            boolean known = ids.contains(parent.key());
            // Example: 100 rows, node row 90, rowDistance 5; a parent outside the buffer counts as
            // row 100, and 100 >= 95 makes its edge far.
            int parentRow = known ? parent.row() : ids.size();
            boolean far = parentRow >= node.row() + options.rowDistance();
            // Example with rowDistance 5 and gap 2: node row 10, parent row 20; 20 >= 15, so the
            // edge is not merged, is pinned at row 12 and resumes at row 18.
            GraphEdge edge = newEdge(node, parent, !far);
            if (far) {
                edge.setFixedRow(node.row() + gap);
                if (known) {
                    edge.setResumeRow(parent.row() - gap);
                }
            }
            table.place(edge, nodeInfo.lane(parent.key()));
            node.edges().add(edge);
        }

        // rest keeps the span-lane order of parents.
        List rest = new ArrayList(parents);
        rest.removeAll(picked);
        return new CandidatePlan(rest, grouped);
    }

    /**
     * For each remaining parent, takes the leftmost fixed grouped edge that has a table lane,
     * which must exist, and redirects it from prev to node unless that parent is the current node
     * itself.
     */
    private LinkPlan buildLinks(CandidatePlan plan, GraphNode prev, GraphNode node, ColumnTable table) {
        Map linksByNode = new HashMap();
        for (Object key : plan.nodes) {
            GraphEdge edge = pickEdge(table, (List) plan.edgesByNode.get(key));
            linksByNode.put(key, Check.notNull(edge));
            if (node.key() != key) {
                edge.redirect(prev, node);
            }
        }
        return new LinkPlan(plan.nodes, linksByNode);
    }

    /**
     * @return the fixed edge of the given list that is present in the table in the leftmost column, or null if there is none
     */
    @Nullable
    private GraphEdge pickEdge(@NotNull ColumnTable table, @NotNull List edges) {
        GraphEdge best = null;
        int bestCol = -1;
        for (GraphEdge edge : (List<GraphEdge>) edges) {
            if (!edge.isFixed()) continue;
            Integer col = table.laneOf(edge);
            if (col == null) continue;
            int current = Check.notNull(col);
            // The strict < keeps the earlier edge in list order when two share a column.
            if (best == null || current < bestCol) {
                best = edge;
                bestCol = current;
            }
        }
        return best;
    }

    /**
     * @return the result of placing the edge to the given node, or (false, none) if that edge is in the row but the node's span has no anchor
     */
    @NotNull
    private EdgeSplit resolveSplit(GraphNode prev, GraphNode node, ColumnTable table) {
        // For a merge node the runs are separated first, so the search below sees the reordered
        // columns.
        if (nodeInfo.isMerge(prev.key())) {
            separateRuns(prev, table);
        }
        // Only the first edge that ends at node decides the outcome.
        for (GraphEdge edge : table.edges()) {
            if (edge != null && edge.child() == node) {
                boolean reserved = node.span().anchor() != null;
                if (reserved) {
                    return placeEdge(edge.parent(), node, table, null);
                }
                return EMPTY_RESULT;
            }
        }
        // With no edge ending at node, placeEdge is asked for a lane to suggest.
        return placeEdge(null, node, table, null);
    }

    /**
     * Moves fixed edges into the given node's first parent back to that node's column when they
     * sit to its right, scanning table.all() only until the first edge whose parent is the node.
     */
    private void alignParentEdges(GraphNode node, ColumnTable table) {
        List parents = source.parents(node.key());
        if (parents.isEmpty()) {
            return;
        }
        Object firstParent = parents.get(0);
        for (GraphEdge edge : table.all()) {
            if (edge == null) continue;
            if (edge.child().key() != firstParent) continue;
            if (edge.parent() == node) break;
            if (Check.notNull(table.laneOf(edge)) > node.column() && edge.isFixed()) {
                table.moveTo(edge, node.column(), true);
            }
        }
    }

    /**
     * Repeats passes until one moves nothing. Each pass walks the parents in order and finds the
     * first column holding an edge with that parent key; if it sits left of the previous parent's
     * column, it moves one column past that column and the pass restarts. Example: parents A then
     * B, with A's edge at column 3 and B's at column 1, so B's edge moves to column 4.
     */
    private void separateRuns(GraphNode node, ColumnTable table) {
        Object key = node.key();
        List parents = source.parents(key);
        if (parents.size() <= 1) {
            return;
        }

        while (true) {
            boolean moved = false;
            int max = -1;
            for (int k = 0; k < parents.size() && !moved; k++) {
                Object parent = parents.get(k);
                List<GraphEdge> edges = table.edges();
                for (int col = 0; col < edges.size(); col++) {
                    GraphEdge edge = edges.get(col);
                    if (edge == null || edge.parentKey() != parent) continue;
                    if (col >= max) {
                        max = col;
                        break;
                    }
                    table.moveTo(edge, max + 1, true);
                    moved = true;
                    break;
                }
            }
            if (!moved) {
                return;
            }
        }
    }

    /**
     * @return (true, none) if the child's edge was moved, (true, index) if the child has no edge in the row and index is the suggested lane for it, otherwise (false, none).
     */
    @NotNull
    private EdgeSplit placeEdge(@Nullable GraphNode parent, @NotNull GraphNode child, ColumnTable table, @Nullable Integer lane) {
        // A span that ends on its own lane, or a lane of MAX_VALUE, gets no placement.
        if (child.span().end() == child.span().lane()) {
            return EMPTY_RESULT;
        }

        int columnBefore = child.span().lane();
        if (columnBefore == Integer.MAX_VALUE) {
            return EMPTY_RESULT;
        }

        List<GraphEdge> edges = table.edges();
        GraphEdge found = null;
        int foundAt = -1;
        // lowerBound is the first column the child may use and upperBound the first column whose
        // edge starts right of the child; MAX_VALUE means no such column.
        int lowerBound = -1;
        int upperBound = Integer.MAX_VALUE;

        for (int k = 0; k < edges.size(); k++) {
            GraphEdge edge = edges.get(k);
            if (edge == null) continue;

            // Among several edges to the child, later ones replace the kept one when they have no
            // fixed row while it has one, or when they come from the given parent.
            if (edge.child() == child) {
                // More than one edge to the child is allowed only if one of them has a fixed row
                // or keepFirst is set.
                Check.ensure(found == null || edge.fixedRow() != null || found.fixedRow() != null || options.keepFirst());
                if (found == null || edge.fixedRow() == null && found.fixedRow() != null || edge.parent() == parent) {
                    foundAt = k;
                    found = edge;
                }
                Object parentKey = edge.parent().key();
                // For a merge parent, edges before this one whose child or parent key lies before
                // base in that parent's parent list push lowerBound past their column, and
                // upperBound is raised to stay at or above it.
                if (nodeInfo.isMerge(parentKey)) {
                    List parentList = source.parents(parentKey);
                    int base = parentList.indexOf(edge.parentKey());
                    if (parentList.size() >= 2) {
                        for (GraphEdge other : table.edges()) {
                            if (other == null) continue;
                            if (other == edge) {
                                break;
                            }
                            int idx = parentList.indexOf(other.childKey());
                            if (idx >= 0 && idx < base) {
                                lowerBound = Math.max(lowerBound, Check.notNull(table.laneOf(other)) + 1);
                                upperBound = Math.max(lowerBound, upperBound);
                            }
                            idx = parentList.indexOf(other.parentKey());
                            if (idx >= 0 && idx < base) {
                                lowerBound = Math.max(lowerBound, Check.notNull(table.laneOf(other)) + 1);
                                upperBound = Math.max(lowerBound, upperBound);
                            }
                        }
                    }
                }
                continue;
            }

            // An edge starts at the lowest span lane among its parent and targets; edges starting
            // left of the child raise lowerBound, and the first one starting right of it sets
            // upperBound.
            int start = edge.parent().span().lane();
            for (GraphNode target : (List<GraphNode>) edge.targets()) {
                int targetPos = target.span().lane();
                if (start > targetPos) {
                    start = targetPos;
                }
            }
            if (start < columnBefore) {
                lowerBound = Math.max(lowerBound, k + 1);
            }
            if (start > columnBefore && upperBound == Integer.MAX_VALUE) {
                upperBound = k;
            }
        }

        if (found == null) {
            // No edge to the child: suggest the rightmost free column between the bounds, scanning
            // from upperBound down, else reserve upperBound.
            if (upperBound == Integer.MAX_VALUE) {
                return EMPTY_RESULT;
            }

            // Example: lowerBound 1, upperBound 3, column 3 taken and column 2 empty, so (true, 2)
            // is returned; if columns 1 to 3 are all taken, column 3 is reserved instead.
            for (int k = upperBound; k >= Math.max(0, lowerBound); k--) {
                if (edges.get(k) == null) {
                    return new EdgeSplit(true, k);
                }
            }

            table.reserve(upperBound);
            return new EdgeSplit(true, upperBound);
        }

        // start and end widen foundAt over the empty columns beside it, giving the free run the
        // edge already stands in.
        int start = foundAt;
        while (start > 0 && edges.get(start - 1) == null) {
            start--;
        }
        int end = foundAt;
        while (end < edges.size() - 1 && edges.get(end + 1) == null) {
            end++;
        }

        int targetColumn;
        if (lane != null) {
            // A requested lane inside that run needs no move; otherwise it is used only within the
            // bounds, else upperBound is used when set.
            if (start <= lane && lane <= end) {
                return EMPTY_RESULT;
            }
            if (lowerBound <= lane && lane <= upperBound) {
                targetColumn = lane;
            } else if (upperBound != Integer.MAX_VALUE) {
                targetColumn = upperBound;
            } else {
                return EMPTY_RESULT;
            }
        } else {
            // Example: edge found at column 0, and an edge at column 1 starting left of the child
            // gives lowerBound 2 and no upperBound, so the edge moves to column 2.
            if (lowerBound <= foundAt && (foundAt <= upperBound || upperBound == Integer.MAX_VALUE)) {
                return EMPTY_RESULT;
            }
            if (lowerBound > upperBound) {
                return EMPTY_RESULT;
            }
            targetColumn = upperBound != Integer.MAX_VALUE ? upperBound : lowerBound;
        }

        table.moveTo(found, targetColumn, true);
        // The span is settled only after a move; every earlier return leaves it untouched.
        child.span().settle();
        return new EdgeSplit(true, null);
    }

    /**
     * Returns the hint when given; otherwise, for a node with at least two parents, the column
     * just right of its own edge if that column is free, else null. Example: own edge at column 2
     * and column 3 free gives 3.
     */
    @Nullable
    private Integer pickLane(GraphNode node, ColumnTable table, @Nullable Integer hint) {
        if (hint != null) {
            return hint;
        }
        if (source.parents(node.key()).size() < 2) {
            return null;
        }
        GraphEdge edge = table.edgeOf(node);
        if (edge == null) {
            return null;
        }
        Integer lane = table.laneOf(edge);
        if (lane == null) {
            return null;
        }
        int next = lane + 1;
        if (!table.isFree(next)) {
            return null;
        }
        return next;
    }

    /**
     * Places pending edges whose row() equals this row, in edgeComparator order, each at slotFor's
     * column for its child, then drops them from the pending list. They are collected first so the
     * pending list is not changed while it is iterated.
     */
    private void flushDeferred(@NotNull GraphNode node, @NotNull ColumnTable table) {
        List remove = new ArrayList();
        for (GraphEdge edge : (Iterable<GraphEdge>) node.pendingEdges()) {
            Integer row = edge.row();
            if (row != null && row == node.row()) {
                remove.add(edge);
            }
        }
        if (remove.isEmpty()) {
            return;
        }

        List<GraphEdge> ordered = ListSorter.sorted(remove, edgeComparator);
        for (GraphEdge edge : ordered) {
            table.place(edge, slotFor(edge.child(), null, table));
            node.pendingEdges().remove(edge);
        }
    }

    /**
     * When the table holds several outgoing edges of node, keeps the first fixed one, or else the
     * first one, and unfixes and returns the rest for rewire.
     */
    private List extraEdges(GraphNode node, ColumnTable table) {
        List<GraphEdge> outgoing = table.outgoing(node);
        if (outgoing.size() <= 1) {
            return Collections.emptyList();
        }

        GraphEdge keep = null;
        for (GraphEdge edge : outgoing) {
            if (edge.isFixed()) {
                keep = edge;
                break;
            }
        }
        if (keep == null) {
            keep = outgoing.get(0);
        }

        List extra = new ArrayList();
        for (GraphEdge edge : outgoing) {
            if (edge == keep) continue;
            table.setFixed(edge, false);
            extra.add(edge);
        }
        return extra;
    }

    /**
     * Each planned link gets a straight edge from the previous row ending at the link's lane in
     * the node's row; tags are copied except for the previous row's own first parent.
     */
    private void wireLinks(GraphNode prev, GraphNode node, @NotNull ColumnTable table, @NotNull LinkPlan plan) {
        List parentIds = source.parents(prev.key());
        for (Object parentKey : plan.nodes) {
            GraphEdge link = (GraphEdge) Check.notNull(plan.linksByNode.get(parentKey));
            int lane = Check.notNull(table.laneOf(link));
            // newEdge throws LayoutException when prev's order is not below the parent's order.
            GraphEdge edge = newEdge(prev, source.node(parentKey), false);
            edge.link(prev.row(), link);
            edge.setEnd(node.row(), lane, EdgeStyle.STRAIGHT);
            // The first-parent exception applies only when the linked parent is the current node;
            // links to any other parent always copy tags.
            if (node.key() != parentKey) {
                edge.tags().addAll(link.tags());
            } else if (parentIds.size() < 1 || parentIds.get(0) != parentKey) {
                edge.tags().addAll(link.tags());
            }
            prev.edges().add(edge);
            node.edges().add(edge);
        }
    }

    /**
     * Each extra edge is bent from its source (or the previous row's column) to the lane of the
     * edge its child already has in the table; that edge must exist and the extra one must be off
     * the table.
     */
    private void rewire(@NotNull GraphNode prev, @NotNull GraphNode node, @NotNull ColumnTable table, @NotNull List extra) {
        for (GraphEdge edge : (List<GraphEdge>) extra) {
            // An edge with no lane yet must start at prev, so it starts from prev's column.
            int from = GraphEdge.lastLaneOr(edge, -1);
            if (from == -1) {
                Check.ensure(prev == edge.parent());
                from = prev.column();
            }

            Check.ensure(table.laneOf(edge) == null);
            GraphEdge childEdge = Check.notNull(table.edgeOf(edge.child()));
            int prevRow = prev.row();
            int nodeRow = node.row();
            int toCol = Check.notNull(table.laneOf(childEdge));

            edge.setStart(prevRow, from, EdgeStyle.BENT);
            edge.setEnd(nodeRow, toCol, EdgeStyle.STRAIGHT);
            edge.link(prevRow, childEdge);
            node.edges().add(edge);
        }
    }

    /**
     * A node's column never shrinks: it becomes the largest lane any of its edges has at the node,
     * or stays as it was.
     */
    private void updateColumn(GraphNode node) {
        int col = node.column();
        for (GraphEdge edge : (Iterable<GraphEdge>) node.edges()) {
            col = Math.max(col, edge.laneAt(node));
        }
        node.setColumn(col);
    }

    /**
     * The child must have an order, and when the parent has one the child's must be strictly
     * lower; example: orders 7 and 4 throw with message "7,4", while 4 and 7 pass.
     */
    private GraphEdge newEdge(GraphNode child, GraphNode parent, boolean merged) {
        long childOrder = Check.notNull(source.order(child.key()));
        Long parentOrder = source.order(parent.key());
        if (parentOrder != null && childOrder >= parentOrder) {
            throw new LayoutException(childOrder + "," + parentOrder);
        }
        return new GraphEdge(child, parent, merged);
    }

    /**
     * Returns the first empty column reached once the last non-ignored child lane seen is at or
     * above the node's lane, or the first column whose child lane is greater, or else one past the
     * end. farthest holds the last lane seen, not the largest. Example: lane 2 with columns [child
     * lane 1, empty, child lane 3] returns 2.
     */
    private int slotFor(@NotNull GraphNode node, @Nullable GraphEdge ignored, @NotNull ColumnTable table) {
        int lane = node.span().lane();
        int farthest = 0;
        List<GraphEdge> edges = table.edges();

        int k = 0;
        while (k < edges.size()) {
            GraphEdge edge = edges.get(k);
            if (edge == null) {
                if (lane <= farthest) {
                    return k;
                }
            } else if (edge != ignored) {
                int other = edge.child().span().lane();
                farthest = other;
                if (other > lane) {
                    return k;
                }
            }
            k++;
        }

        return k;
    }

    /**
     * Writes a text rendering of the laid-out rows to a file named id.step.label.rows.txt. Nothing
     * is written when the directory is unset or more than 250 rows are laid out, and write errors
     * are only logged.
     */
    private void dump(String label, RowBuffer buffer) {
        debugStep++;
        if (DEBUG_DIR == null) {
            return;
        }
        if (buffer.laidOut().size() > 250) {
            return;
        }

        Path file = PathUtils.resolve(DEBUG_DIR, instanceId + "." + debugStep + "." + label + "." + buffer.laidOut().size() + ".txt");
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file))) {
            GraphDump.print(GraphDump.render(buffer.laidOut(), source, Object::toString, true), out, true);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private static Set keysOf(List items) {
        Set keys = new HashSet();
        for (GraphRowEntry item : (List<GraphRowEntry>) items) {
            keys.add(item.node().key());
        }
        return keys;
    }

    /**
     * Every table edge ending at node must agree on one lane, its last lane or else its parent's
     * column, and that lane is used. With no such edge, the first empty column at or after
     * fallback is used, otherwise the table size. Example: fallback 5 with three columns returns
     * 3.
     */
    private static int lockedLane(GraphNode node, ColumnTable table, @Nullable Integer fallback) {
        Integer pinned = null;
        for (GraphEdge edge : table.edges()) {
            if (edge != null && edge.child() == node) {
                int candidate = GraphEdge.lastLaneOr(edge, edge.parent().column());
                if (pinned == null) {
                    pinned = candidate;
                } else {
                    Check.ensure(pinned == candidate);
                }
            }
        }

        if (pinned != null) {
            return pinned;
        }
        return firstFreeLane(table, 0, null, fallback);
    }

    /**
     * Groups table edges by parent key for each listed parent. It skips edges into node and edges
     * whose fixed row is at or before node's row while row() is unset or after it. Example: node
     * row 10 and fixed row 8 is skipped when row() is 15 and kept when it is 10.
     */
    private static Map incomingByParent(GraphNode node, List parents, List edges) {
        Map groups = new HashMap();
        for (Object parentKey : parents) {
            for (GraphEdge edge : (List<GraphEdge>) edges) {
                if (edge == null) continue;
                Integer fixedRow = edge.fixedRow();
                Integer resumeRow = edge.row();
                if (fixedRow != null && fixedRow <= node.row() && (resumeRow == null || resumeRow > node.row())) continue;
                Object childKey = edge.childKey();
                Object edgeParentKey = edge.parentKey();
                if (childKey == node.key() || edgeParentKey != parentKey) continue;
                List bucket = (List) groups.computeIfAbsent(edgeParentKey, (ignored) -> new ArrayList());
                // A parent listed twice that has any matching edge fails this check.
                Check.ensure(!bucket.contains(edge));
                bucket.add(edge);
            }
        }
        return groups;
    }

    /**
     * Returns the first empty column from start that is neither excluded nor below preferred; if
     * there is none, the table size, stepped past excluded when it equals it.
     */
    private static int firstFreeLane(ColumnTable table, int start, @Nullable Integer excluded, @Nullable Integer preferred) {
        List<GraphEdge> edges = table.edges();
        int lane = start;
        while (lane < edges.size()) {
            if (excluded != null && lane == excluded) {
                lane++;
                continue;
            }
            GraphEdge value = edges.get(lane);
            if (value == null && (preferred == null || lane >= preferred)) {
                return lane;
            }
            lane++;
        }

        if (excluded != null && lane == excluded) {
            lane++;
        }
        return lane;
    }
}
