package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Hears of changes of a repository's local branches; runs on the display thread.
 */
public interface HostingListener {
    /**
     * This runs on the display thread, so it may touch widgets directly.
     */
    void onLocalChanged(@NotNull BranchesSnapshot localChanges);
}
