package norterex;

/**
 * Which whitespace at the ends of a change is left out: none, only where both sides have
 * whitespace alone before it on its line or up to the line end after it (SMART), or all.
 */
public enum WhitespaceIgnoreType {
  /**
   * Ordered from ignoring least to ignoring most.
   */
  NONE, SMART, ALL
}
