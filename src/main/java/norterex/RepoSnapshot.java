package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository's working tree directory with the commit its HEAD pointed to when it was read.
 */
class RepoSnapshot implements RepositoryKey {
  private final Path path;
  private final String head;

  RepoSnapshot(@NotNull Path path, @Nullable String head) {
    this.path = path.toAbsolutePath().normalize();
    this.head = head;
  }

  /**
   * Reads the snapshot of the repository at path through executor; store keeps it under gitDir.
   */
  @NotNull
  static RepoSnapshot create(@NotNull Path path, @NotNull ScanSession session, @NotNull Path gitDir,
      @NotNull ObjectStore store, @NotNull ScanSource executor) throws ScanException {
    return store.keep(gitDir, executor.scanRoot(path, session));
  }

  @NotNull
  @Override
  public Path getPath() {
    return path;
  }

  /**
   * The head commit id, or null while the current branch has no commit.
   */
  @Nullable
  String getHead() {
    return head;
  }

  @Nullable
  String getCommitId() {
    return head;
  }

  @NotNull
  Path resolve(@NotNull PathResolver path) {
    return this.path.resolve(path.getPath());
  }

  @Override
  public String toString() {
    return path + "@" + (head != null ? head : "unborn");
  }
}
