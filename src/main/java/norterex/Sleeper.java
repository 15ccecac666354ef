/*
 * Pauses the calling thread for millis milliseconds through Threads.sleep.
 */
package norterex;

public final class Sleeper {
  private Sleeper() {
  }

  public static void sleep(long millis) {
    Threads.sleep(millis);
  }
}
