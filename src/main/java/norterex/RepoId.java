package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The id that the program stores for a remote (remote.NAME.norterexID).
 */
public final class RepoId {
  private final String id;

  public RepoId(@NotNull String id) {
    this.id = id;
  }

  @Override
  public boolean equals(Object o) {
    // RepoId is final, so instanceof matches only RepoId; equal ids have equal hashes.
    return o instanceof RepoId && id.equals(((RepoId)o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
