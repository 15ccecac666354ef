package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A pull request selected in a view, by the ref of its local copy (see
 * PullRequestMatcher.getRefName).
 */
public final class PullRequestSource implements SelectionSource {
    private final AbstractHostingProvider provider;
    /**
     * The ref refs/pulls/N; PullRequestMatcher.toKey turns it back into N.
     */
    private final RefName refName;

    public PullRequestSource(@NotNull AbstractHostingProvider provider, @NotNull RefName refName) {
        this.provider = provider;
        this.refName = refName;
    }

    @NotNull
    public AbstractHostingProvider getProvider() {
        return provider;
    }

    @NotNull
    public RefName getRefName() {
        return refName;
    }
}
