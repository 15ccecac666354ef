package norterex;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A category of the branch tree, shown at its place (see CategoryOrder), under its parent if any.
 */
public class BranchCategory {
    private final String name;
    /**
     * The category's place among the others (see CategoryOrder).
     */
    private final int order;
    private final BranchCategory parent;
    /**
     * Empty unless a subclass fills it. BranchCategoryCollector copies these entries when it first
     * meets the category.
     */
    protected List entries = Collections.emptyList();

    public BranchCategory(@NotNull String name, int order, @Nullable BranchCategory parent) {
        this.name = name;
        this.order = order;
        this.parent = parent;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The tree items that the category holds of itself.
     */
    @NotNull
    public List getEntries() {
        return entries;
    }
}
