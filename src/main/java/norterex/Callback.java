package norterex;

/**
 * Work to run later: a working tree model carries it from one scan to the next, and a
 * CallbackTask runs it on a worker thread.
 */
public interface Callback {
  /**
   * Declares no checked exception, so the work must handle its own.
   */
  void execute();
}
