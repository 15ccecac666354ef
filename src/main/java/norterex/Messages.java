package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where an operation reports what the user should know.
 */
public interface Messages {
  void warn(@NotNull String message);
}
