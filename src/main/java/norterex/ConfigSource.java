/*
 * Gives the value of a setting for a ConfigKey, or null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface ConfigSource {
  @Nullable
  String getValue(ConfigKey key);
}
