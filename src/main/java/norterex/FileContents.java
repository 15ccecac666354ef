/*
 * Holds a working-tree file's path and encoding name. load reads all of the file's bytes and
 * decodes them with the decoder for that name; getText returns null until load has completed.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text of an editable working-tree file, once loaded.
 */
public final class FileContents {
    private final Path file;
    private final String encodingName;
    /**
     * volatile, so text set by load on one thread is visible to getText on another.
     */
    private volatile String text;

    public FileContents(@NotNull Path file, @Nullable String encodingName) {
        this.file = file;
        this.encodingName = encodingName;
    }

    void load() throws IOException {
        text = DiffDecoder.forName(encodingName).decode(Files.readAllBytes(file));
    }

    @Nullable
    public String getText() {
        return text;
    }

    @NotNull
    public Path getFile() {
        return file;
    }
}
