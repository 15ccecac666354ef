package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository could not be read or changed; details, when given, explain the message.
 */
public class ScanException extends Exception {
  private final String details;

  public ScanException(@NotNull String message) {
    this(message, null);
  }

  public ScanException(@NotNull String message, @Nullable String details) {
    super(message);
    this.details = details;
  }

  public ScanException(@NotNull Throwable cause) {
    // Takes the cause's message, which may be null; wrapped causes have no details.
    super(cause.getMessage(), cause);
    this.details = null;
  }

  @Nullable
  public String getDetails() {
    return details;
  }
}
