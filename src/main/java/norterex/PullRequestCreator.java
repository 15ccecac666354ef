package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Creates pull requests.
 */
public interface PullRequestCreator {
    /**
     * Creates a pull request of the branch, which upstream has on the hosting service.
     */
    boolean createPullRequest(@NotNull RepositoryRef ref, @NotNull RefName branch, @NotNull RefName upstream);
}
