/*
 * Stores a choice among NamedValue members in Settings under the member's name, and reads it back
 * by matching that name.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class SettingsUtil {
  private SettingsUtil() {
  }

  /**
   * The member of values whose name is stored under key, else def.
   */
  @NotNull
  public static NamedValue readEnum(@NotNull String key, @NotNull NamedValue def, @NotNull List values, @NotNull Settings settings) {
    String name = settings.getString(key);
    // A key never stored gives a null name, which matches no member, so def is returned; if names
    // repeat, the first match wins.
    for (Object value : values) {
      if (((NamedValue)value).getName().equals(name)) {
        return (NamedValue)value;
      }
    }
    return def;
  }

  public static void writeEnum(@NotNull String key, @NotNull NamedValue value, @NotNull Settings settings) {
    settings.setString(key, value.getName());
  }
}
