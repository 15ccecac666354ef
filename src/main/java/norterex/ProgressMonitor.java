package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Placeholder of the token-diff area's ProgressMonitor, holding only what the connection check
 * calls: the text of the running step.
 */
public class ProgressMonitor {
  public void setText(@NotNull String text) {
    LogFactory.getLog("norterex.progress").debug(text);
  }
}
