/*
 * Tests a value against a half-open range; with from equal to to, no value is inside.
 */
package norterex;

public final class RangeUtil {
  private RangeUtil() {
  }

  /**
   * Whether from <= value < to.
   */
  public static boolean inRange(long from, long value, long to) {
    return value >= from && value < to;
  }
}
