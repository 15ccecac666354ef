package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/**
 * Where a repository lies: its working tree and the repository it is a submodule of.
 */
class RepoLocation extends PathKey {
  private final RepoLocation parent;

  RepoLocation(Path path, @Nullable RepoLocation parent) {
    super(path);
    // parent is null for a repository that is no submodule.
    this.parent = parent;
  }

  @Nullable
  RepoLocation getParent() {
    return parent;
  }

  RepositoryKey getRepoKey() {
    // A location is its own repository key.
    return this;
  }
}
