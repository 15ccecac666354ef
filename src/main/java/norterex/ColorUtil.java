/*
 * Tags controls with a colour name under one data key.
 */
package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class ColorUtil {
  public static final String NAME_KEY = "norterex.colorName";

  private ColorUtil() {
  }

  /**
   * Names the control for its colours (theming).
   */
  public static void setName(@NotNull String name, @NotNull Control control) {
    // Replaces any name set before.
    control.setData(NAME_KEY, name);
  }
}
