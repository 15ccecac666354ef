package norterex;

/**
 * Tells whether a change on one side may move back by one token: the token before it must
 * equal its last token, so that the text stays the same around it.
 */
final class ChangeOracle {
  private final int[] leftIds;
  private final int[] rightIds;

  ChangeOracle(int[] leftIds, int[] rightIds) {
    this.leftIds = leftIds;
    this.rightIds = rightIds;
  }

  /**
   * token is the one before the change and end is the change's last one. With ids A B A and a
   * change at 1..2, ids 0 and 2 match, so the change may move to 0..1. Both indexes must be in
   * range.
   */
  boolean canExtendLeft(int token, int end) {
    return leftIds[token] == leftIds[end];
  }

  boolean canExtendRight(int token, int end) {
    return rightIds[token] == rightIds[end];
  }
}
