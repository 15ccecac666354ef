package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The revisions of a comparison: the commit shown, and the path of the working tree it is shown
 * for.
 */
public final class DiffDescriptor {
    private final EntryType commit;
    private final PathResolver rootPath;

    public DiffDescriptor(@NotNull EntryType commit, @NotNull PathResolver rootPath) {
        // Both values are fixed at construction.
        this.commit = commit;
        this.rootPath = rootPath;
    }

    @NotNull
    public EntryType getCommit() {
        return commit;
    }

    @NotNull
    public PathResolver getRootPath() {
        return rootPath;
    }
}
