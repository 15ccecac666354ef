package norterex;

/**
 * The edit graph of two sequences of element keys: a diagonal step where the keys match. Each
 * element has an exact key and a canonical one, equal for elements that differ in whitespace
 * alone.
 */
final class DiffGraph {
  private final int[] left;
  private final int[] right;
  private final int[] leftCanonical;
  private final int[] rightCanonical;

  /**
   * The exact and canonical arrays of a side must have the same length.
   */
  DiffGraph(int[] left, int[] right, int[] leftCanonical, int[] rightCanonical) {
    this.left = left;
    this.right = right;
    this.leftCanonical = leftCanonical;
    this.rightCanonical = rightCanonical;
  }

  int leftSize() {
    return left.length;
  }

  int rightSize() {
    return right.length;
  }

  boolean matches(int x, int y, boolean canonical) {
    // x indexes the left side and y the right; both must be in range.
    return canonical ? leftCanonical[x] == rightCanonical[y] : left[x] == right[y];
  }
}
