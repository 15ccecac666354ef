package norterex;

/**
 * How an edge meets the row at one of its set ends: straight down, or bent over from another lane.
 */
public enum EdgeStyle {
    /**
     * GraphEdge.isBent is true for an edge whose start is BENT.
     */
    STRAIGHT, BENT
}
