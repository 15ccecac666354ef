package norterex;

/**
 * How much a repository's working tree and index have changed.
 */
final class ModelStatus {
  private final Level workTreeLevel;
  private final Level stagedLevel;

  ModelStatus(RepoLocation location, RootTracker tree, Level workTreeLevel, Level stagedLevel) {
    this.workTreeLevel = workTreeLevel;
    this.stagedLevel = stagedLevel;
  }

  /**
   * Level of the working tree changes; getStagedLevel gives the level of the index changes.
   */
  Level getWorkTreeLevel() {
    return workTreeLevel;
  }

  Level getStagedLevel() {
    return stagedLevel;
  }
}
