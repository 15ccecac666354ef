package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class WidgetSizing {
  private WidgetSizing() {
  }

  /**
   * In a grid layout the control fills its cell and does not shrink below the size.
   */
  public static void setMinimumSize(@NotNull Control control, @NotNull Point size) {
    GridData data = layoutData(control);
    // Null when the parent has no grid layout or the control has other layout data; the size is
    // then ignored.
    if (data != null) {
      data.minimumWidth = size.x;
      data.minimumHeight = size.y;
    }
  }

  /**
   * The control's GridData, made when the parent has a grid layout and the control no data yet;
   * else null.
   */
  static GridData layoutData(@NotNull Control control) {
    if (control.getLayoutData() == null && control.getParent().getLayout() instanceof GridLayout) {
      // Only when no data exists: new data fills the cell and grabs spare space both ways.
      // Existing data is kept.
      control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }
    return control.getLayoutData() instanceof GridData ? (GridData)control.getLayoutData() : null;
  }
}
