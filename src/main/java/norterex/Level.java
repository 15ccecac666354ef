package norterex;

/**
 * How much of one side of a model's status has changes.
 */
enum Level {
  /**
   * Declared from no change to all changed, so ordinal order follows the amount.
   */
  NONE, PARTIAL, FULL
}
