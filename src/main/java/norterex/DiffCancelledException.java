package norterex;

/**
 * A diff was given up: its monitor was cancelled or it took more steps than allowed.
 */
public class DiffCancelledException extends Exception {
  public DiffCancelledException() {
    // Cancelling and running out of steps give the same message.
    super("Diff cancelled");
  }
}
