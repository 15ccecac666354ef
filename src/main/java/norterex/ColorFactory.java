package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Makes a control's colour of one RGB value.
 */
public final class ColorFactory {
  private final RGB rgb;

  public ColorFactory(@NotNull RGB rgb) {
    this.rgb = rgb;
  }

  /**
   * The colour on the control's display, disposed with the control.
   */
  @NotNull
  public Color colorFor(@NotNull Control control) {
    // Each call makes a new Color and adds one more dispose listener to the control.
    Color color = new Color(control.getDisplay(), rgb);
    // The colour is disposed with the control, so it must not outlive it.
    control.addListener(SWT.Dispose, e -> color.dispose());
    return color;
  }
}
