/*
 * Names the line ending of a whole text. of maps a single line's ending from LineEndingDetector by
 * name; detect folds those over a list of lines.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The line ending found in a text: one kind, MIXED for several, NONE for a text without one.
 */
public enum LineEnding implements LineEndingInfo {
    LF("\n"), CRLF("\r\n"), CR("\r"), MIXED(null), NONE(null);

    /**
     * Null for MIXED and NONE, so getInfo tells callers there is no single separator.
     */
    private final String separator;

    LineEnding(String separator) {
        this.separator = separator;
    }

    @Override
    @Nullable
    public String getInfo() {
        return separator;
    }

    @NotNull
    static LineEnding of(@NotNull String line) {
        // This works because LineEndingType's NONE, LF, CRLF and CR have the same names as the
        // constants here.
        return valueOf(LineEndingDetector.detect(line).name());
    }

    @NotNull
    static LineEnding detect(@NotNull List lines) {
        // Lines without an ending, such as a last line, are skipped: ["a\n", "b"] gives LF, and an
        // empty list gives NONE.
        LineEnding result = NONE;
        for (String line : (List<String>) lines) {
            LineEnding ending = of(line);
            if (ending != NONE) {
                // Returns at the first conflict: ["a\n", "b\r\n"] gives MIXED.
                if (result != NONE && result != ending) {
                    return MIXED;
                }
                result = ending;
            }
        }
        return result;
    }
}
