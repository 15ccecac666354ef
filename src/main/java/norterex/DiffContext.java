/*
 * Describes the comparison of one file of a commit by its path, on top of the repository and
 * revisions held by the superclass, which the two getters return under other names.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The comparison of one file of a commit.
 */
public final class DiffContext extends CommitComparison {
    private final FilePath path;

    public DiffContext(@NotNull RepositoryKey repository, @NotNull DiffDescriptor revisions, @NotNull FilePath path) {
        super(repository, revisions);
        this.path = path;
    }

    @NotNull
    public RepositoryKey getRepositoryKey() {
        return getRepository();
    }

    @NotNull
    public DiffDescriptor getDescriptor() {
        return getRevisions();
    }

    @NotNull
    public FilePath getPath() {
        return path;
    }
}
