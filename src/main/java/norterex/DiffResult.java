package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A result of a comparison step: the inner-line changes of a block (for each line of each side,
 * its list of RangeEntry), or one decoded side of a file (its lines and line ending; no lines
 * when the side is unavailable).
 */
public final class DiffResult {
    /**
     * Indexed by the block's line on that side. Null when this result holds a decoded side
     * instead.
     */
    private final List[] leftLineRanges;
    private final List[] rightLineRanges;
    private final List lines;
    private final LineEnding lineEnding;

    public DiffResult(List[] leftLineRanges, List[] rightLineRanges) {
        this.leftLineRanges = leftLineRanges;
        this.rightLineRanges = rightLineRanges;
        this.lines = null;
        this.lineEnding = null;
    }

    DiffResult(@Nullable List lines, @Nullable LineEnding lineEnding) {
        this.leftLineRanges = null;
        this.rightLineRanges = null;
        this.lines = lines;
        this.lineEnding = lineEnding;
    }

    /**
     * Only for a block result. On a decoded side the array is null and this throws
     * NullPointerException.
     */
    public List getLeftRanges(int line) {
        return leftLineRanges[line];
    }

    public List getRightRanges(int line) {
        return rightLineRanges[line];
    }

    @Nullable
    public List getLines() {
        return lines;
    }

    /**
     * A block result also has null lines, so it counts as unavailable too.
     */
    public boolean isUnavailable() {
        return lines == null;
    }

    @Nullable
    public LineEnding getLineEnding() {
        return lineEnding;
    }
}
