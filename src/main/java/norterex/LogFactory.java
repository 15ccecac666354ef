/*
 * Each method makes a new norterex.Logger for the name, and get and getLog return the same kind.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class LogFactory {
  private LogFactory() {
  }

  @NotNull
  public static Logger getLogger(@NotNull String name) {
    return new Logger(name);
  }

  @NotNull
  public static Log getLog(@NotNull String name) {
    return getLogger(name);
  }

  @NotNull
  public static Log get(@NotNull String name) {
    return getLogger(name);
  }
}
