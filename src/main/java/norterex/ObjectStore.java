package norterex;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the last snapshot of each git directory: while the head stays, so does the snapshot.
 */
class ObjectStore {
  private final Map<Path, RepoSnapshot> snapshots = new ConcurrentHashMap<>();

  RepoSnapshot keep(Path gitDir, RepoSnapshot snapshot) {
    // The old snapshot stays only if both its path and its head match; otherwise the new one
    // replaces it. compute does this atomically for each directory.
    return snapshots.compute(gitDir, (dir, old) -> old != null && old.getPath().equals(snapshot.getPath())
      && Objects.equals(old.getHead(), snapshot.getHead()) ? old : snapshot);
  }
}
