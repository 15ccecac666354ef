package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The path of a file of a commit.
 */
public final class FilePath extends PathResolver {
    public FilePath(@NotNull String path) {
        // Holds the path string exactly as given to PathResolver.
        super(path);
    }
}
