package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the result of a comparison.
 */
public interface ContentHandler {
    /**
     * Starts a result: each side's lines with their endings, null for an unavailable side;
     * editable marks the side whose file contents are shown.
     */
    void setContents(@Nullable List leftLines, boolean leftEditable, @Nullable List rightLines, boolean rightEditable);

    /**
     * A changed block of lines (ends inclusive) and its inner-line changes, null when there are
     * none to show.
     */
    void addBlock(@NotNull DiffBlock lines, @Nullable DiffResult innerLine);
}
