package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PullRequestLinks {
    private PullRequestLinks() {
    }

    /**
     * The pull request that the ref (refs/heads/pr/N or refs/pulls/N) was fetched for, if any.
     */
    @Nullable
    public static LinkedItem forRef(@NotNull String refName) {
        String key = PullRequestMatcher.toKey(refName);
        // The key is all digits, e.g. refs/pulls/17 gives 17.
        return key != null ? new LinkedItem(Integer.parseInt(key)) : null;
    }
}
