/*
 * Consistency checks that throw IllegalStateException on failure; check, requireTrue and ensure
 * all delegate to isTrue, so they fail alike.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Internal consistency checks; a failed one throws IllegalStateException.
 */
public class Check {
  Check() {
  }

  /**
   * Returns the value itself, so a call can wrap an expression.
   */
  public static <T> T notNull(@Nullable T value) {
    if (value == null) {
      throw new IllegalStateException("Unexpected null value");
    }
    return value;
  }

  public static void isTrue(boolean condition) {
    if (!condition) {
      throw new IllegalStateException("Check failed");
    }
  }

  public static void check(boolean condition) {
    isTrue(condition);
  }

  public static void requireTrue(boolean condition) {
    isTrue(condition);
  }

  public static void ensure(boolean condition) {
    isTrue(condition);
  }
}
