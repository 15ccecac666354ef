package norterex;

import org.eclipse.swt.widgets.Display;

public final class Threads {
  private Threads() {
  }

  public static void assertUiThread() {
    // Display.getCurrent is non-null only on a thread that owns a display.
    Check.isTrue(Display.getCurrent() != null);
  }

  /**
   * Sleeps; an interrupt ends the sleep early and stays set on the thread.
   */
  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
