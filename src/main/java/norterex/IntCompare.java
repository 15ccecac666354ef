/*
 * Static comparisons: ints by Integer.compare, and Comparables with null sorting first.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public final class IntCompare {
  private IntCompare() {
  }

  public static int compare(int left, int right) {
    return Integer.compare(left, right);
  }

  /**
   * Null sorts before any value.
   */
  public static int compareComparables(@Nullable Comparable left, @Nullable Comparable right) {
    if (left == null || right == null) {
      // Two nulls give 0; (null, x) gives -1 and (x, null) gives 1.
      return left == right ? 0 : left == null ? -1 : 1;
    }
    return left.compareTo(right);
  }
}
