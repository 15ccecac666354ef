package norterex;

/**
 * How deep a scan range reaches: SHALLOW only the entry at its path, FULL all below it too.
 */
enum ScanLevel {
  /**
   * ScanMarks records FULL or SHALLOW for ranges, SHALLOW for submodule paths they cover.
   */
  SHALLOW, FULL
}
