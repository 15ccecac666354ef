package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One side of a comparison: a file or a revision's content, its encoding name, its line-ending
 * info and, for an editable working-tree file, its FileContents.
 */
public final class DiffInput implements LineEndingInfo {
    private final Path file;
    private final byte[] content;
    private final String encodingName;
    private final LineEndingInfo lineEndingInfo;
    private final FileContents fileContents;

    private DiffInput(Path file, byte[] content, String encodingName, LineEndingInfo lineEndingInfo, FileContents fileContents) {
        this.file = file;
        this.content = content;
        this.encodingName = encodingName;
        this.lineEndingInfo = lineEndingInfo;
        this.fileContents = fileContents;
    }

    @NotNull
    public static DiffInput forFile(@NotNull Path file, @Nullable String encodingName, @Nullable LineEndingInfo lineEndingInfo, boolean editable) {
        // FileContents are made only for editable files. The content stays null because the file
        // is read on every call to read.
        return new DiffInput(file, null, encodingName, lineEndingInfo, editable ? new FileContents(file, encodingName) : null);
    }

    /**
     * A revision's content; null content when the revision has no such file.
     */
    @NotNull
    public static DiffInput forContent(@Nullable byte[] content, @Nullable String encodingName, @Nullable LineEndingInfo lineEndingInfo) {
        return new DiffInput(null, content, encodingName, lineEndingInfo, null);
    }

    /**
     * Null when there is nothing to read.
     */
    @Nullable
    byte[] read() throws IOException {
        if (file == null) {
            // For content input, null means the revision has no such file.
            return content;
        }
        // A missing file reads as null rather than as an error. Other read failures throw
        // IOException.
        return Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    @Nullable
    public String getEncodingName() {
        return encodingName;
    }

    /**
     * This side, as its line-ending info.
     */
    @NotNull
    public DiffInput getLineEndingInfo() {
        // The input is its own LineEndingInfo. getInfo defers to the info it was given.
        return this;
    }

    @Override
    @Nullable
    public String getInfo() {
        // Null when no line-ending info was given.
        return lineEndingInfo != null ? lineEndingInfo.getInfo() : null;
    }

    @Nullable
    public FileContents getFileContents() {
        return fileContents;
    }
}
