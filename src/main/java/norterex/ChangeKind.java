package norterex;

/**
 * The kind of a difference between HEAD, index and working tree; serves as both sides of an entry.
 */
enum ChangeKind implements ChangeState, ScanRelevance {
  CLEAN, ADDED, MODIFIED, REMOVED, UNTRACKED, CONFLICT;

  /**
   * A kind is its own state, so one value serves both the index side and the working tree side.
   */
  @Override
  public ChangeKind getKind() {
    return this;
  }
}
