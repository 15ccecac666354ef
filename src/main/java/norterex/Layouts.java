package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class Layouts {
  private Layouts() {
  }

  /**
   * A composite that fills its cell of the parent's grid.
   */
  @NotNull
  public static Composite createPanel(@NotNull Composite parent) {
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    return panel;
  }

  /**
   * Shows the control's text in bold, with a font that goes with the control.
   */
  public static void setBold(@NotNull Control control) {
    FontData[] data = control.getFont().getFontData();
    // setStyle replaces the whole style, so an italic font becomes bold only.
    for (FontData d : data) {
      d.setStyle(SWT.BOLD);
    }
    // Each call makes a new native font. It is disposed with the control, because the control does
    // not free a font it was given.
    Font bold = new Font(control.getDisplay(), data);
    control.setFont(bold);
    control.addListener(SWT.Dispose, e -> bold.dispose());
  }
}
