package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An internal rule of a layout or comparison was broken; details carry the input that broke it.
 */
public class LayoutException extends RuntimeException {
  private final String details;

  public LayoutException(@NotNull String message) {
    this(message, null);
  }

  /**
   * details may be null, and getDetails then returns null.
   */
  public LayoutException(@NotNull String message, @Nullable String details) {
    super(message);
    this.details = details;
  }

  @Nullable
  public String getDetails() {
    return details;
  }
}
