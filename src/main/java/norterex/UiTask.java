package norterex;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * Work that runs on the display thread.
 */
public abstract class UiTask {
  /**
   * The work of a task made by of: it gets the program's progress listener.
   */
  public interface Body {
    void run(@NotNull ProgressListener progress);
  }

  private final Display display;

  protected UiTask(@NotNull Display display) {
    this.display = display;
  }

  protected abstract void run();

  /**
   * Runs the task on the display thread as soon as that thread is free; returns at once.
   */
  public void start() {
    // asyncExec only queues; even on the display thread the run happens after start returns.
    display.asyncExec(this::run);
  }

  /**
   * A task of the program's display that runs the body.
   */
  @NotNull
  public static UiTask of(@NotNull Body body) {
    // Display.getDefault creates a display when none exists yet, bound to the calling thread.
    return new UiTask(Display.getDefault()) {
      @Override
      protected void run() {
        body.run(UiServices.getInstance().getProgressListener());
      }
    };
  }
}
