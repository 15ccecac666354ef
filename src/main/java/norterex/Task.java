package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Work that runs on a worker thread of its own, named after the task.
 */
public abstract class Task {
  private final String name;

  protected Task(@NotNull String name) {
    this.name = name;
  }

  protected abstract void run();

  /**
   * Starts the worker thread; it does not keep the program from ending.
   */
  @NotNull
  public Thread start() {
    // Each start makes a new thread, so starting twice runs the work twice, on two threads at
    // once.
    Thread thread = new Thread(this::run, name);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }
}
