package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A submodule's head snapshot and whether its working tree or index has changes.
 */
final class SubmoduleState {
  private final RepoSnapshot repository;
  private final boolean dirty;

  SubmoduleState(@NotNull RepoSnapshot repository, boolean dirty) {
    this.repository = repository;
    this.dirty = dirty;
  }

  @NotNull
  RepoSnapshot getRepository() {
    return repository;
  }

  boolean isDirty() {
    return dirty;
  }

  @Override
  public String toString() {
    return repository + (dirty ? " (dirty)" : "");
  }
}
