package norterex;

/**
 * The part of a working tree that a model was scanned from.
 */
interface ScanScope {
  /**
   * One instance shared by every user, so a put on it would change the empty scope for all of
   * them.
   */
  ScanScope EMPTY = new ScanRanges();
}
