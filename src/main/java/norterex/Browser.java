package norterex;

import java.util.function.Predicate;

import org.eclipse.swt.program.Program;
import org.jetbrains.annotations.NotNull;

public final class Browser {
  /**
   * What hands a URL to the desktop and tells whether that went; tests put their own here.
   */
  public static Predicate<String> launcher = Program::launch;

  private Browser() {
  }

  /**
   * Opens the URL in the desktop's browser; false when that could not be done.
   */
  public static boolean open(@NotNull String url) {
    boolean opened = launcher.test(url);
    // A failure is only logged, never thrown.
    if (!opened) {
      LogFactory.getLog("norterex.browser").warn("Could not open " + url);
    }
    return opened;
  }
}
