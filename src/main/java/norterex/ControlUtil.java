/*
 * Fixes an SWT control at a given size, both directly and through its grid layout data, so that a
 * later layout pass keeps that size.
 */
package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class ControlUtil {
  private ControlUtil() {
  }

  /**
   * Sizes the control, and in a grid layout keeps that size.
   */
  public static void setSize(@NotNull Control control, @NotNull Point size) {
    control.setSize(size);
    GridData data = WidgetSizing.layoutData(control);
    // A control without grid data gets only the direct size, which its parent's layout may change.
    if (data != null) {
      data.widthHint = size.x;
      data.heightHint = size.y;
      // With grabbing off, the grid does not stretch the control past its hints into spare space.
      data.grabExcessHorizontalSpace = false;
      data.grabExcessVerticalSpace = false;
    }
  }
}
