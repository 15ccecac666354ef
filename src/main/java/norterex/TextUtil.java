package norterex;

import org.jetbrains.annotations.NotNull;

public final class TextUtil {
    private TextUtil() {
    }

    /**
     * The text with "\r\n" and "\r" turned into "\n".
     */
    @NotNull
    public static String normalizeLineSeparators(@NotNull String text) {
        // "\r\n" goes first, else it would become two line breaks.
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }
}
