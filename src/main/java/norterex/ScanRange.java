package norterex;

/**
 * A part of a working tree to scan: the entry at path, and with FULL level all below it.
 */
record ScanRange(PathResolver path, ScanLevel level) {
  /**
   * FULL defers to isBelow; any other level matches only a path equal to this one.
   */
  boolean covers(PathResolver p) {
    return level == ScanLevel.FULL ? p.isBelow(path) : p.equals(path);
  }
}
