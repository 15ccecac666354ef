/*
 * Formats objects for debug output; the flag telling whether descriptions are wanted is read once
 * when the class loads.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObjectDescriber {
  /**
   * Whether objects are described in debug output.
   */
  public static final boolean enabled = Flags.get().isEnabled();

  private ObjectDescriber() {
  }

  @NotNull
  public static String describe(@Nullable Object obj) {
    // Example: a string "x" gives "x (java.lang.String)".
    return obj == null ? "null" : obj + " (" + obj.getClass().getName() + ")";
  }
}
