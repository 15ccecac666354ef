/*
 * Pairs a repository key with a path inside its working tree; it is immutable, and instances come
 * only from the two factory methods.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A repository, and the path inside its working tree that a view shows.
 */
public final class RepositoryRef {
    private final RepositoryKey key;
    private final PathResolver path;

    private RepositoryRef(RepositoryKey key, PathResolver path) {
        this.key = key;
        this.path = path;
    }

    @NotNull
    public static RepositoryRef create(@NotNull RepositoryKey key, @NotNull PathResolver path) {
        return new RepositoryRef(key, path);
    }

    /**
     * Points at the root of the working tree whose key the refresh context holds.
     */
    @NotNull
    public static RepositoryRef from(@NotNull RefreshContext state) {
        return new RepositoryRef(state.getKey(), PathResolver.ROOT);
    }

    @NotNull
    public RepositoryKey getKey() {
        return key;
    }

    @NotNull
    public PathResolver getPath() {
        return path;
    }
}
