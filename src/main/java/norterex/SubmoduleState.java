package norterex;

/**
 * A submodule's head snapshot and whether its working tree or index has changes.
 */
final class SubmoduleState {
  private final RepoSnapshot repository;
  private final boolean dirty;

  SubmoduleState(RepoSnapshot repository, boolean dirty) {
    this.repository = repository;
    this.dirty = dirty;
  }

  RepoSnapshot getRepository() {
    return repository;
  }

  boolean isDirty() {
    return dirty;
  }

  @Override
  public String toString() {
    // The snapshot's own text, with " (dirty)" only when dirty.
    return repository + (dirty ? " (dirty)" : "");
  }
}
