package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Another name for {@link Log}.
 */
public class Logger extends Log {
  /**
   * Adds nothing to Log; it only gives the type this name.
   */
  Logger(@NotNull String name) {
    super(name);
  }
}
