package norterex;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the last snapshot read from each git directory, so that a repository whose head has not
 * moved keeps one snapshot instance.
 */
class ObjectStore {
  private final Map<Path, RepoSnapshot> snapshots = new ConcurrentHashMap<>();

  @NotNull
  RepoSnapshot keep(@NotNull Path gitDir, @NotNull RepoSnapshot snapshot) {
    return snapshots.compute(gitDir, (dir, old) -> old != null && old.getPath().equals(snapshot.getPath())
      && Objects.equals(old.getHead(), snapshot.getHead()) ? old : snapshot);
  }
}
