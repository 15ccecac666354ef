package norterex;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A branch (local or remote-tracking) of the branch tree, with the nodes of its open pull requests.
 */
public final class BranchBrowserEntry {
    private final RefName refName;
    /**
     * Empty until setPullRequests. The setter keeps the list it is given without copying it.
     */
    private List pullRequests = Collections.emptyList();

    public BranchBrowserEntry(@NotNull RefName refName) {
        this.refName = refName;
    }

    @NotNull
    public RefName getRefName() {
        return refName;
    }

    @NotNull
    public List getPullRequests() {
        return pullRequests;
    }

    public void setPullRequests(@NotNull List pullRequests) {
        this.pullRequests = pullRequests;
    }
}
