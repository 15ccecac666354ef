package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the categories of the branch tree and the items that providers put into them.
 */
public class BranchCategoryCollector {
    /**
     * Insertion order is kept, so categories come out in the order they were first added.
     */
    private final Map<BranchCategory, List> categories = new LinkedHashMap<>();

    public void addCategory(@NotNull BranchCategory category) {
        // On the first add, the category's own entries are copied into a new list. Later adds of
        // the same category keep that list.
        categories.computeIfAbsent(category, c -> new ArrayList(c.getEntries()));
    }

    public void addEntry(@NotNull BranchCategory category, @NotNull BranchTreeItem item) {
        // Adding an entry for an unknown category registers that category too.
        categories.computeIfAbsent(category, c -> new ArrayList(c.getEntries())).add(item);
    }

    /**
     * The items of each category.
     */
    @NotNull
    public Map<BranchCategory, List> getCategories() {
        // The live map, not a copy.
        return categories;
    }
}
