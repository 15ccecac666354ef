package norterex;

/**
 * Which refs a RefStore reads: ALL, the remote-tracking refs of every kind, symbolic ones too.
 */
public enum StoreMode {
  /**
   * The only constant, so a switch over StoreMode has just this case.
   */
  ALL
}
