package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The outcome of placing a node's edge in a row: whether something was found to do, and the lane
 * suggested for the node when it has no edge in the row.
 */
class EdgeSplit {

    final boolean found;
    /**
     * The lane is boxed so that null can mean no lane is suggested.
     */
    final Integer lane;

    public EdgeSplit(boolean found, @Nullable Integer lane) {
        this.found = found;
        this.lane = lane;
    }
}
