package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A branch of a hosted repository, with the commit it pointed to when it was read.
 */
public class RemoteBranch {
    private final String repository;
    private final String branch;
    private final String commit;

    public RemoteBranch(@NotNull String repository, @NotNull String branch, @Nullable String commit) {
        this.repository = repository;
        this.branch = branch;
        this.commit = commit;
    }

    /**
     * The repository's full name, "owner/slug".
     */
    @NotNull
    public String getRepository() {
        return repository;
    }

    @NotNull
    public String getBranch() {
        return branch;
    }

    /**
     * The commit's id, in full or abbreviated.
     */
    @Nullable
    public String getCommit() {
        return commit;
    }

    /**
     * The remote-tracking branch of the branch, through the first remote of the repository's URL
     * whose fetch specs map it.
     */
    @Nullable
    public static RefName toRefName(@NotNull RemoteBranch remote, @NotNull RemoteConfig settings) {
        // Remotes are matched by the full name derived from their URL, so several remotes of one
        // repository are tried in list order. The casts are unchecked: a wrong element type throws
        // here.
        for (RemoteEntry entry : (java.util.List<RemoteEntry>) settings.getRemoteEntries()) {
            if (!remote.repository.equals(BitbucketRepo.fullNameOf(entry.getUrl()))) {
                continue;
            }
            for (RefSpec spec : (java.util.List<RefSpec>) entry.getFetchSpecs()) {
                // The first fetch spec that maps the branch wins; null when no matching remote
                // maps it.
                RefName ref = spec.mapToRemote(RefName.ofBranch(remote.branch));
                if (ref != null) {
                    return ref;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // For example "team/app:main".
        return repository + ":" + branch;
    }
}
