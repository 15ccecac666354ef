package norterex;

public final class Clock {
  private Clock() {
  }

  /**
   * Milliseconds since the epoch.
   */
  public static long now() {
    // Wall-clock time, which can jump when the system clock is set.
    return System.currentTimeMillis();
  }
}
