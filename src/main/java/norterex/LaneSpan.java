package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A node's place in the left-to-right order of lines (lane, MAX_VALUE for none) and where its
 * line runs on to (end). The first parent's span anchors it; the span is settled while it ends on
 * its own lane, that is while the node's line simply goes on.
 */
public class LaneSpan {

    /**
     * MAX_VALUE means no lane yet, and end starts out the same.
     */
    private int lane = Integer.MAX_VALUE;
    private int end = Integer.MAX_VALUE;
    private LaneSpan anchor;

    public int lane() {
        return lane;
    }

    public void setLane(int lane) {
        this.lane = lane;
    }

    public int end() {
        return end;
    }

    @Nullable
    public LaneSpan anchor() {
        return anchor;
    }

    /**
     * Takes in a parent's span, base being this span's own lane: the first parent's becomes the
     * anchor and gives the end; another parent off the lane unsettles a span its first parent
     * had settled.
     */
    public void merge(LaneSpan other, int base, boolean primary) {
        // The first parent always replaces the anchor and the end, whatever an earlier merge set.
        if (primary) {
            anchor = other;
            end = other.lane;
        } else if (end == base && other.lane != base) {
            end = other.lane;
        }
    }

    public void settle() {
        end = lane;
    }
}
