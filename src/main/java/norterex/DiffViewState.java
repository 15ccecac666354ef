/*
 * Records what a comparison hands to its content handler. setContents stores the lines of both
 * sides and clears the blocks, the inner-line results and the highlights of both sides; each
 * addBlock then appends a block together with its inner-line result. Because blocks and innerLines
 * grow in step, index i of one belongs to index i of the other. The getters return the live lists.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a view of a comparison shows: the last result and the highlighted lines of each side.
 */
public final class DiffViewState implements ContentHandler {
    private final LineHighlights leftHighlights = new LineHighlights();
    private final LineHighlights rightHighlights = new LineHighlights();
    private final List blocks = new ArrayList();
    private final List innerLines = new ArrayList();
    private List leftLines;
    private List rightLines;

    @Override
    public void setContents(@Nullable List leftLines, boolean leftEditable, @Nullable List rightLines, boolean rightEditable) {
        this.leftLines = leftLines;
        this.rightLines = rightLines;
        // Blocks and highlights of the earlier contents would not match the new lines.
        blocks.clear();
        innerLines.clear();
        leftHighlights.clear();
        rightHighlights.clear();
    }

    @Override
    public void addBlock(@NotNull DiffBlock lines, @Nullable DiffResult innerLine) {
        blocks.add(lines);
        // A null result is added too, so innerLines stays aligned with blocks by index.
        innerLines.add(innerLine);
    }

    @Nullable
    public List getLeftLines() {
        return leftLines;
    }

    @Nullable
    public List getRightLines() {
        return rightLines;
    }

    /**
     * The changed line blocks.
     */
    @NotNull
    public List getBlocks() {
        return blocks;
    }

    /**
     * The inner-line changes of each block, or null.
     */
    @NotNull
    public List getInnerLines() {
        return innerLines;
    }

    @NotNull
    public LineHighlights leftHighlights() {
        return leftHighlights;
    }

    @NotNull
    public LineHighlights rightHighlights() {
        return rightHighlights;
    }

    @NotNull
    public HighlightStyle leftStyle() {
        return HighlightStyle.LEFT;
    }

    @NotNull
    public HighlightStyle rightStyle() {
        return HighlightStyle.RIGHT;
    }
}
