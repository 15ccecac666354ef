package norterex;

/**
 * Layout settings. An edge to a parent rowDistance or more rows below is drawn gap rows long,
 * broken, and resumed gap rows above the parent (rowDistance must exceed twice the gap); spacing
 * is the number of empty columns made at a lane suggested for a node; a row wider than laneLimit
 * columns loses its empty ones; keepFirst gives the first parent its own edge even where another
 * child's fixed edge already runs to it.
 */
public record LayoutOptions(int rowDistance, int gap, int spacing, int laneLimit, boolean keepFirst) {

    public LayoutOptions() {
        // Edges of 50 or more rows break and are drawn 3 rows long (50 exceeds twice 3). There is
        // no spacing and the lane limit is 24 columns.
        this(50, 3, 0, 24, false);
    }
}
