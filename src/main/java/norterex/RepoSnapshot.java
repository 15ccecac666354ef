package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/**
 * A repository's working tree directory with the commit its HEAD pointed to when it was read.
 */
class RepoSnapshot implements RepositoryKey {
  private final Path path;
  private final String head;

  RepoSnapshot(Path path, @Nullable String head) {
    // Absolute and normalized, so "repo/." and "repo" give the same key.
    this.path = path.toAbsolutePath().normalize();
    // A null head means the branch has no commit yet.
    this.head = head;
  }

  /**
   * Reads the snapshot through executor; store keeps it under gitDir.
   */
  static RepoSnapshot create(Path path, ScanSession session, Path gitDir,
      ObjectStore store, ScanSource executor) throws ScanException {
    return store.keep(gitDir, executor.scanRoot(path, session));
  }

  @Override
  public Path getPath() {
    return path;
  }

  /**
   * The head commit id, null while the branch has no commit.
   */
  @Nullable
  String getHead() {
    return head;
  }

  @Nullable
  String getCommitId() {
    // Always the same value as getHead().
    return head;
  }

  Path resolve(PathResolver path) {
    // The resolver's path is taken as relative to the working tree directory.
    return this.path.resolve(path.getPath());
  }

  @Override
  public String toString() {
    // For example, "/work/repo@unborn" while HEAD has no commit.
    return path + "@" + (head != null ? head : "unborn");
  }
}
