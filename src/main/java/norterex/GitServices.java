package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The Git services a refresher reads repositories with.
 */
class GitServices {
  private final TreeSource treeSource = new TreeSource();

  @NotNull
  TreeSource getTreeSource() {
    return treeSource;
  }

  /**
   * Reads the snapshots of submodules.
   */
  @NotNull
  ScanSource getExecutor() {
    return ScanSource.HEAD;
  }
}
