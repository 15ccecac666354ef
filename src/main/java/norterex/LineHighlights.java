package norterex;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * The highlighted lines of one side, with their style.
 */
public final class LineHighlights {
    /**
     * A TreeMap keeps lines ascending; setting a line again replaces its style.
     */
    private final Map styles = new TreeMap();

    void clear() {
        styles.clear();
    }

    void set(int line, @NotNull HighlightStyle style) {
        styles.put(line, style);
    }

    /**
     * Line number to HighlightStyle.
     */
    @NotNull
    public Map getStyles() {
        // The live map is returned, not a copy, so callers see later changes.
        return styles;
    }
}
