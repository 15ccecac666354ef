package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How much the working tree and the index of the repository at a location have changed.
 */
final class ModelStatus {
  private final Level workTreeLevel;
  private final Level stagedLevel;

  ModelStatus(@NotNull RepoLocation location, @NotNull RootTracker tree, @NotNull Level workTreeLevel,
      @NotNull Level stagedLevel) {
    this.workTreeLevel = workTreeLevel;
    this.stagedLevel = stagedLevel;
  }

  @NotNull
  Level getWorkTreeLevel() {
    return workTreeLevel;
  }

  @NotNull
  Level getStagedLevel() {
    return stagedLevel;
  }
}
