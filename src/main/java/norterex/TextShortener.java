package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * Shortens a text to a width, ending it with "...".
 */
public final class TextShortener {
    public static final TextShortener INSTANCE = new TextShortener();

    private TextShortener() {
    }

    /**
     * The text if it fits into width pixels, else its longest beginning that fits with "..."
     * after it (just "..." if none does).
     */
    @NotNull
    public String shorten(@NotNull String text, int width, @NotNull GC gc) {
        if (gc.textExtent(text).x <= width) {
            return text;
        }
        int low = 0;
        int high = text.length();
        // Binary search over prefix lengths: low is the longest known to fit, high the longest not
        // yet ruled out. low stays 0 even when "..." alone is too wide.
        while (low < high) {
            // Rounded up, so middle > low and low = middle always makes progress.
            int middle = (low + high + 1) / 2;
            if (gc.textExtent(text.substring(0, middle) + "...").x <= width) {
                low = middle;
            }
            else {
                high = middle - 1;
            }
        }
        return text.substring(0, low) + "...";
    }
}
