package norterex;

/**
 * How much the working tree and the index of the repository at a location have changed.
 */
final class ModelStatus {
  private final Level workTreeLevel;
  private final Level stagedLevel;

  ModelStatus(RepoLocation location, RootTracker tree, Level workTreeLevel, Level stagedLevel) {
    this.workTreeLevel = workTreeLevel;
    this.stagedLevel = stagedLevel;
  }

  Level getWorkTreeLevel() {
    return workTreeLevel;
  }

  Level getStagedLevel() {
    return stagedLevel;
  }
}
