package norterex;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Orders edges by the order number of the parent commit they run to, then of the child commit;
 * commits without an order number come last.
 */
public class EdgeComparator implements Comparator<GraphEdge> {

    /**
     * nullsLast places commits that have no order number after every numbered one.
     */
    private static final Comparator<Long> ORDER = Comparator.nullsLast(Comparator.naturalOrder());

    private final CommitGraph source;

    public EdgeComparator(@NotNull CommitGraph source) {
        this.source = source;
    }

    @Override
    public int compare(GraphEdge left, GraphEdge right) {
        int result = ORDER.compare(source.order(left.parentKey()), source.order(right.parentKey()));
        // A tie on the parent commit falls back to the child commit's order.
        return result != 0 ? result : ORDER.compare(source.order(left.childKey()), source.order(right.childKey()));
    }
}
