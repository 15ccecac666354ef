package norterex;

/**
 * How a submodule stands against the commit that the index records for it.
 */
enum ChangeType implements NodeChange {
  /** Checked out at the recorded commit. */
  TRACKED,
  /** Checked out at another commit. */
  MODIFIED,
  /** New in the index. */
  ADDED,
  /** Not checked out or not configured. */
  REMOVED;

  @Override
  public ChangeType getKind() {
    return this;
  }

  static boolean isTracked(ChangeType type) {
    return type == TRACKED;
  }
}
