package norterex;

/**
 * A command or widget action that failed.
 */
public class CommandException extends RuntimeException {
  /**
   * Unchecked, so it passes through callers that do not declare it.
   */
  public CommandException(String message, Throwable cause) {
    super(message, cause);
  }
}
