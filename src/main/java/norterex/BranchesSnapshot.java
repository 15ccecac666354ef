package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The branch tree of a repository after a local change: an entry per branch of the refresh, and
 * the local entries (those of the hosting providers among them).
 */
public final class BranchesSnapshot {
    private final RepositoryKey key;
    /**
     * Filled only by the constructor.
     */
    private final List branchEntries = new ArrayList();
    private final List localEntries;

    public BranchesSnapshot(@NotNull RefreshContext refresh, @NotNull List localEntries) {
        this.key = refresh.getKey();
        this.localEntries = localEntries;
        // One entry per ref that parses as a branch, in the refresh's order. Other refs are
        // skipped.
        for (GitRef ref : refresh.getRefs()) {
            RefName name = RefName.parse(ref.getName());
            if (name.isBranch()) {
                branchEntries.add(new BranchBrowserEntry(name));
            }
        }
    }

    @NotNull
    public RepositoryKey getRepositoryKey() {
        return key;
    }

    /**
     * The BranchBrowserEntry of each branch.
     */
    @NotNull
    public List getBranchEntries() {
        // The live list. Callers set pull requests on its entries in place.
        return branchEntries;
    }

    /**
     * The BranchEntries of local branches.
     */
    @NotNull
    public List getLocalEntries() {
        // Held as given, not copied.
        return localEntries;
    }
}
