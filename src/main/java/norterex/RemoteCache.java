package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The category of a hosting provider's pull requests, holding the nodes of those that have no
 * local branch.
 */
public final class RemoteCache extends BranchCategory {
    public RemoteCache(@NotNull String name, int order, @Nullable BranchCategory parent) {
        super(name, order, parent);
    }

    public void setEntries(@NotNull java.util.List entries) {
        // The list is kept as passed, not copied, so later changes to it show in the category.
        this.entries = entries;
    }
}
