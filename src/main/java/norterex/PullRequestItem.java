package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A pull request of a repository's configuration: it is its own info and status.
 */
public abstract class PullRequestItem extends PullRequestInfo {
    private final HostingConfiguration configuration;

    protected PullRequestItem(@NotNull HostingConfiguration configuration, @NotNull EntryId id, @NotNull String title,
                              @NotNull String state, @Nullable String url, @NotNull RemoteBranch sourceBranch,
                              @NotNull String destination) {
        // The item carries everything its info holds, plus the configuration.
        super(id, title, state, url, sourceBranch, destination);
        this.configuration = configuration;
    }

    /**
     * The item itself is its info and status, so these return this object.
     */
    @NotNull
    public PullRequestInfo getInfo() {
        return this;
    }

    @NotNull
    public PullRequestStatus getStatus() {
        return this;
    }

    @NotNull
    public HostingConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The repository that the pull request was read for.
     */
    @NotNull
    public RepositoryKey getKey() {
        // Read from the configuration on each call, not kept.
        return configuration.getRepositoryKey();
    }

    /**
     * Fetches the pull request into the local branch pr/N and refreshes the repository.
     */
    public abstract void fetch(@NotNull ProgressListener progress);
}
