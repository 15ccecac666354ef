package norterex;

/**
 * How one side of a changed block suits an inner-line comparison.
 */
enum ClassifiedStatus {
  /**
   * depends_on_counterpart leaves the decision to the other side of the block.
   */
  good, bad, depends_on_counterpart
}
