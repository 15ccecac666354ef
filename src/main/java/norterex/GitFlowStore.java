package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where the Git-Flow operations read and change a repository (see GitFlowRepoAdapter).
 */
public interface GitFlowStore {
  /**
   * Writes the configuration into the repository's config.
   */
  void save(@NotNull GitFlowConfig config) throws ScanException;

  /**
   * Whether the local branch exists. init uses it for master and for develop.
   */
  boolean hasBranch(@NotNull String branchName);

  /**
   * Creates the local branch at the commit of another one, without tracking it.
   */
  void createBranch(@NotNull String branchName, @NotNull String startBranchName) throws ScanException;
}
