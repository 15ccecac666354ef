package norterex;

/**
 * The change of a submodule entry as the scan of its node found it.
 */
interface NodeChange {
  /**
   * What kind of change the scan found for the submodule entry.
   */
  ChangeType getKind();
}
