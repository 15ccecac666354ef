/*
 * Holds a repository's current branch and Git-Flow configuration as an immutable pair; either may
 * be null when unknown, and the getters return them unchanged.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A repository's current branch and its Git-Flow configuration, either unknown.
 */
public final class BranchState {
  private final BranchRef branch;
  private final GitFlowConfig gitFlowConfig;

  public BranchState(@Nullable BranchRef branch, @Nullable GitFlowConfig gitFlowConfig) {
    this.branch = branch;
    this.gitFlowConfig = gitFlowConfig;
  }

  @Nullable
  public BranchRef getBranch() {
    return branch;
  }

  @Nullable
  public GitFlowConfig getGitFlowConfig() {
    return gitFlowConfig;
  }
}
