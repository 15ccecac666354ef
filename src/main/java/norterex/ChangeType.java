package norterex;

/**
 * How a submodule stands against the commit that the index records for it.
 */
enum ChangeType implements NodeChange {
  /** TRACKED: at the recorded commit; ADDED: new; REMOVED: at another commit or not in .gitmodules. */
  TRACKED, MODIFIED, ADDED, REMOVED;

  @Override
  public ChangeType getKind() {
    return this;
  }

  /**
   * Only TRACKED counts. Null gives false.
   */
  static boolean isTracked(ChangeType type) {
    return type == TRACKED;
  }
}
