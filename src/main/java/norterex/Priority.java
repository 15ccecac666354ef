package norterex;

/**
 * How urgent a notification is.
 */
public enum Priority {
  /**
   * The only constant, so any Priority is NORMAL.
   */
  NORMAL
}
