package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A command that checks a repository off the display thread and reports on it.
 */
public abstract class CommandBase {
  /**
   * Does the check; the task returned, if any, shows its outcome on the display thread.
   */
  @Nullable
  protected abstract UiTask pingRepository(@NotNull ProgressMonitor monitor, @NotNull CancelToken cancel);

  /**
   * Runs pingRepository on the calling thread, which must not be the display thread while the
   * display runs, and hands the task that it returns to the display thread.
   */
  public final void execute() {
    // A fresh monitor and cancel token for each run.
    UiTask task = pingRepository(new ProgressMonitor(), new CancelToken());
    // Null means there is nothing to show.
    if (task != null) {
      task.start();
    }
  }
}
