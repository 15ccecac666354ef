package norterex;

import java.util.Comparator;

public final class RowComparators {
    /**
     * Oldest first; comments of the same time in the order they were made.
     */
    public static final Comparator<CommentRow> ROW_ORDER =
            Comparator.comparing((CommentRow row) -> row.getEntry().getDate()).thenComparingLong(row -> row.getEntry().getId());

    /**
     * Holds only comparators; the private constructor stops instances.
     */
    private RowComparators() {
    }
}
