/*
 * Builds the Git-Flow operations for a repository: apply reads the config from the .gitflow dot
 * file, returns quietly when none is valid, and otherwise creates the operations and initializes
 * them with the progress monitor. The AVH or legacy operations class is chosen from
 * GitFlowConfig's shared useAvhConfig flag, which also drives all four isLegacy checks.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class GitFlowModelProvider {

  public static void apply(@NotNull RepoSettings repository, @NotNull OperationMonitor progress) throws ScanException {
    GitFlowConfig config = GitFlowConfig.readFromDotFile(repository.getRepository(), repository.getContext());
    if (config == null) {
      return;
    }

    new GitFlowModelProvider(config, repository).createOperations().init(progress);
  }

  private final GitFlowConfig config;
  private final GitFlowStore store;
  private final RepoSettings repository;

  public static boolean isLegacyMode() {
    return !isAvhConfigured();
  }

  public static boolean isLegacyPrefixing() {
    return !isAvhConfigured();
  }

  public static boolean isLegacyTagging() {
    return !isAvhConfigured();
  }

  public static boolean isLegacyBaseHandling() {
    return !isAvhConfigured();
  }

  @SuppressWarnings("UnnecessaryThis")
  public GitFlowModelProvider(@NotNull GitFlowConfig config, @NotNull RepoSettings repository) {
    this.config = config;
    // The store wraps the same repository settings and is handed to whichever operations object
    // createOperations returns.
    this.store = new GitFlowRepoAdapter(repository);
    this.repository = repository;
  }

  public GitFlowOperations createOperations() {
    if (isAvhConfigured()) {
      return new AvhGitFlowOperations(
        config,
        repository,
        store
      );
    } else {
      return new LegacyGitFlowOperations(
        config,
        store
      );
    }
  }

  private static boolean isAvhConfigured() {
    return GitFlowConfig.isUseAvhConfig();
  }
}
