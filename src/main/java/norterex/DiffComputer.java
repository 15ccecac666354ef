/*
 * Each side is read, decoded, optionally filtered and split into lines that keep their endings,
 * and its line ending is then detected from those lines. compute builds both sides in turn and
 * keeps them for getLeft and getRight; the progress task is named before either side is read.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and decodes both sides of a comparison into lines and finds each side's line ending; a
 * side that cannot be read is unavailable.
 */
public final class DiffComputer {
    private static final Log LOG = LogFactory.getLog("norterex.diff");
    private final DiffResult left;
    private final DiffResult right;

    private DiffComputer(DiffResult left, DiffResult right) {
        this.left = left;
        this.right = right;
    }

    @NotNull
    public static DiffComputer compute(@NotNull DiffInput left, @NotNull DiffInput right, @NotNull DiffDecoder leftDecoder, @NotNull DiffDecoder rightDecoder, @Nullable DiffFilter filter, @NotNull ProgressListener progress) {
        progress.setTask("Comparing files");
        return new DiffComputer(decode(left, leftDecoder, filter), decode(right, rightDecoder, filter));
    }

    private static DiffResult decode(DiffInput input, DiffDecoder decoder, DiffFilter filter) {
        byte[] bytes;
        try {
            bytes = input.read();
        }
        catch (IOException e) {
            // A read failure is logged and treated like a missing side, so the other side can
            // still be compared.
            LOG.warn("Can't read a side of the comparison: " + e.getMessage());
            bytes = null;
        }
        if (bytes == null) {
            // Null lines mark the side unavailable; DiffBase.applyResults then passes the lines on
            // but computes no changed blocks.
            return new DiffResult((List) null, null);
        }
        String text = decoder.decode(bytes);
        List lines = splitLines(filter != null ? filter.filter(text) : text);
        return new DiffResult(lines, LineEnding.detect(lines));
    }

    /**
     * The lines of a text, each with its ending (\n, \r\n or \r).
     */
    @NotNull
    static List splitLines(@NotNull String text) {
        List lines = new ArrayList();
        int start = 0;
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            // A \r followed by \n is not a break by itself, so the \n ends the line: "a\r\nb"
            // gives "a\r\n" and "b". A \r at the very end still ends a line.
            if (ch == '\n' || ch == '\r' && !text.startsWith("\n", index + 1)) {
                lines.add(text.substring(start, index + 1));
                start = index + 1;
            }
        }
        // Trailing text without an ending becomes the last line; empty text gives an empty list.
        if (start < text.length()) {
            lines.add(text.substring(start));
        }
        return lines;
    }

    @NotNull
    public DiffResult getLeft() {
        return left;
    }

    @NotNull
    public DiffResult getRight() {
        return right;
    }
}
