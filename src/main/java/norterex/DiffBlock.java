package norterex;

/**
 * A change: elements (tokens, characters or lines) leftStart to leftEnd against rightStart to
 * rightEnd, ends inclusive; an empty side has end = start - 1. The type tells its kind
 * ("different", "canonical", "whitespace").
 */
public final class DiffBlock {
  private final String type;
  private final int leftStart;
  private final int leftEnd;
  private final int rightStart;
  private final int rightEnd;

  public DiffBlock(String type, int leftStart, int leftEnd, int rightStart, int rightEnd) {
    this.type = type;
    this.leftStart = leftStart;
    this.leftEnd = leftEnd;
    this.rightStart = rightStart;
    this.rightEnd = rightEnd;
  }

  public String type() {
    return type;
  }

  public int leftStart() {
    return leftStart;
  }

  public int leftEnd() {
    return leftEnd;
  }

  public int rightStart() {
    return rightStart;
  }

  public int rightEnd() {
    return rightEnd;
  }

  /**
   * The number of elements on the left.
   */
  public int leftNormalCount() {
    // Never negative. An empty side such as 4 to 3 gives 0.
    return Math.max(0, leftEnd - leftStart + 1);
  }

  public int rightNormalCount() {
    return Math.max(0, rightEnd - rightStart + 1);
  }

  @Override
  public String toString() {
    // For example, "different 4-3/4-6" for three right-hand elements inserted at 4.
    return type + " " + leftStart + "-" + leftEnd + "/" + rightStart + "-" + rightEnd;
  }
}
