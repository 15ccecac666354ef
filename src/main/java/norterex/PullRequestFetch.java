package norterex;

import org.jetbrains.annotations.NotNull;

public final class PullRequestFetch {
    private PullRequestFetch() {
    }

    /**
     * Whether the pull request tells the branch to fetch.
     */
    public static boolean canFetch(@NotNull PullRequestItem item) {
        // Only the branch name is checked; an empty one rules out fetching.
        return !item.getSourceBranch().getBranch().isEmpty();
    }
}
