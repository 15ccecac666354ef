package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A commit of a repository that a view compares with its parent.
 */
public class CommitComparison {
    private final RepositoryKey repository;
    private final DiffDescriptor revisions;

    /**
     * Both values stay fixed for the comparison's lifetime.
     */
    public CommitComparison(@NotNull RepositoryKey repository, @NotNull DiffDescriptor revisions) {
        this.repository = repository;
        this.revisions = revisions;
    }

    @NotNull
    public RepositoryKey getRepository() {
        return repository;
    }

    @NotNull
    public DiffDescriptor getRevisions() {
        return revisions;
    }
}
