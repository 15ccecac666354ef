package norterex;

/**
 * The Git services a refresher reads repositories with.
 */
class GitServices {
  private final TreeSource treeSource = new TreeSource();

  TreeSource getTreeSource() {
    return treeSource;
  }

  /**
   * Reads the snapshots of submodules.
   */
  ScanSource getExecutor() {
    // Always returns the HEAD source, for every submodule.
    return ScanSource.HEAD;
  }
}
