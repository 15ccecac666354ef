package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What is done with a Git-Flow configuration in a repository; the subclasses follow the external
 * git-flow's edition (see GitFlowModelProvider.createOperations).
 */
public abstract class GitFlowOperations {
  protected final GitFlowConfig config;
  protected final GitFlowStore store;

  protected GitFlowOperations(@NotNull GitFlowConfig config, @NotNull GitFlowStore store) {
    this.config = config;
    this.store = store;
  }

  /**
   * As "git flow init -d" with the configuration: fails without a local master branch; else writes
   * the configuration into the repository's config and creates develop at master's commit where
   * develop is missing.
   */
  public void init(@NotNull OperationMonitor progress) throws ScanException {
    String masterBranch = config.getMasterBranch();
    // This is checked before saving, so a missing master leaves the config untouched.
    if (!store.hasBranch(masterBranch)) {
      throw new ScanException("Local branch '" + masterBranch + "' does not exist.");
    }

    store.save(config);
    // An existing develop branch is kept as it is and not moved to master.
    if (!store.hasBranch(config.getDevelopBranch())) {
      store.createBranch(config.getDevelopBranch(), masterBranch);
    }
  }
}
