package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Reloads what the program knows of a repository after an action changed it.
 */
public interface Refresher {
    /**
     * Only the repository that key names is to be reloaded.
     */
    void refresh(@NotNull RepositoryKey key);
}
