package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Follows a long task that its caller may cancel; the task checks it as it goes, and tells the
 * text of its running step.
 */
public class ProgressMonitor {
  /**
   * Volatile, since cancel is called from another thread than the task that reads the flag.
   */
  private volatile boolean cancelled;

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Reports a cancellation: throws when the task was cancelled, else returns.
   */
  public void checkCancelled() throws DiffCancelledException {
    // The flag never clears, so every later check throws too.
    if (cancelled) {
      throw new DiffCancelledException();
    }
  }

  public void setText(@NotNull String text) {
    LogFactory.getLog("norterex.progress").debug(text);
  }
}
