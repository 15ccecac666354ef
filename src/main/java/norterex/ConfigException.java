package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A config file could not be read, or holds a value that is not of the type asked for.
 */
public class ConfigException extends ScanException {
  public ConfigException(@NotNull Throwable cause) {
    // The cause is kept. In this code it is an IOException, ConfigInvalidException or
    // IllegalArgumentException.
    super(cause);
  }
}
