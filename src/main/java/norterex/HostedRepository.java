package norterex;

import java.nio.file.Paths;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository on a hosting service, with the local repository's remotes that lead to it.
 */
public abstract class HostedRepository {
    private final List remotes;

    protected HostedRepository(@NotNull List remotes) {
        this.remotes = remotes;
    }

    /**
     * The HostingRemotes.
     */
    @NotNull
    public List getRemotes() {
        return remotes;
    }

    /**
     * Reads the repository's open pull requests.
     */
    @NotNull
    protected abstract List loadPullRequests(@NotNull HostingConfiguration configuration);

    /**
     * The remote of a remote-tracking branch, if it leads to the repository.
     */
    @Nullable
    public static HostingRemote findRemote(@NotNull HostedRepository repository, @NotNull BranchName branch) {
        // A branch without a remote name matches no remote, so the result is then null.
        RemoteName remote = branch.getRemoteName();
        for (HostingRemote candidate : (List<HostingRemote>) repository.remotes) {
            // Remotes are matched by their configured name, exactly and with case.
            if (remote != null && candidate.getConfig().getName().equals(remote.getName())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The remotes and branches of a local repository, read over the user's git config.
     */
    @NotNull
    static RemoteConfig readRemotes(@NotNull RepositoryKey key) {
        // The user's global config is read from .gitconfig under the user.home property.
        return RemoteConfig.fromPath(key.getPath(), new Context(new ConfigOptions(Paths.get(System.getProperty("user.home"), ".gitconfig"))));
    }
}
