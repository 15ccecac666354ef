/*
 * A narrow, custom-drawn button that paints its label sideways, followed by a small triangle, and
 * runs a SideAction when it is clicked. The constructor measures the label to size the control,
 * then routes mouse down, mouse up, paint and resize events through one listener. A click needs a
 * left-button press and a release no more than 9 pixels away, inside the control. The tooltip is
 * refreshed from the action whenever the action reports a "ToolTip" or "Keystroke" change.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

final class ChangesSideButton {
  private final Control button;
  private final String label;
  private final Color background;
  /**
   * Set on a left-button press and null after any other press; isClick needs it to be non-null.
   */
  private Point pressPoint;

  public ChangesSideButton(String label, boolean rotated, final SideAction action, ColorFactory colorFactory, Composite parent) {
    this.label = label;
    this.button = new Composite(parent, SWT.DOUBLE_BUFFERED);
    ColorUtil.setName("changesSideButton", this.button);
    // measureLabel returns the width and height already swapped, because the label runs
    // vertically.
    ControlUtil.setSize(this.button, this.measureLabel());
    Listener listener = event -> {
      switch(event.type) {
        case SWT.MouseDown:
          this.pressPoint = this.pressPointFor(event);
          break;
        case SWT.MouseUp:
          if (this.isClick(event)) {
            action.run();
          } else {
            this.pressPoint = null;
          }
          break;
        case SWT.Paint:
          this.paintLabel(rotated, label, event.gc);
          break;
        case SWT.Resize:
          // Painting centres the label against the current size, so a resize has to repaint.
          this.button.redraw();
      }

    };
    this.button.addListener(SWT.MouseDown, listener);
    this.button.addListener(SWT.MouseUp, listener);
    this.button.addListener(SWT.Paint, listener);
    this.button.addListener(SWT.Resize, listener);
    // Colour of the one-pixel edge line; paintLabel draws nothing once it has been disposed.
    this.background = colorFactory.colorFor(this.button);
    action.addListener(key -> {
      if (key.equals("ToolTip") || key.equals("Keystroke")) {
        this.button.setToolTipText(action.getToolTipText());
      }

    });
  }

  public Control getControl() {
    return this.button;
  }

  @Nullable
  private Point pressPointFor(Event event) {
    // Only button 1 records a point, so a press with another button can never complete a click.
    return event.button != 1 ? null : new Point(event.x, event.y);
  }

  private boolean isClick(Event event) {
    if (this.pressPoint == null) {
      return false;
    } else if (event.button == 1 && Geometry.distance(this.pressPoint.x, this.pressPoint.y, event.x, event.y) <= 9) {
      Point size = this.button.getSize();
      return RangeUtil.inRange(0L, event.x, size.x) && RangeUtil.inRange(0L, event.y, size.y);
    } else {
      return false;
    }
  }

  private Point measureLabel() {
    // A temporary GC measures the text with the control's font; the finally block disposes it even
    // if measuring fails.
    GC gc = new GC(this.button);

    Point textExtent;
    try {
      gc.setAntialias(SWT.ON);
      gc.setFont(this.button.getFont());
      textExtent = gc.stringExtent(this.label);
    } finally {
      gc.dispose();
    }

    int arrowSize = textExtent.y;
    // The label runs as the text, a 4-pixel gap, then a square arrow as wide as the text is tall.
    // For a 40x12 extent this gives 40 + 4 + 12 = 56, and the result is (13, 58): one extra pixel
    // of width for the edge line and two of length.
    int requiredWidth = textExtent.x + 4 + arrowSize;
    return new Point(arrowSize + 1, requiredWidth + 2);
  }

  private void paintLabel(boolean rotated, String label, GC gc) {
    if (!this.background.isDisposed()) {
      Point size = this.button.getSize();
      int descent = gc.getFontMetrics().getDescent();
      Point labelSize = gc.stringExtent(label);
      int arrowSize = labelSize.y;
      int requiredWidth = labelSize.x + 4 + arrowSize;
      // Edge line on the right column when rotated, otherwise on the left column.
      int x = rotated ? size.x - 1 : 0;
      gc.setBackground(this.background);
      gc.fillRectangle(x, 0, 1, size.y);
      gc.setAntialias(SWT.ON);
      Transform transform = new Transform(gc.getDevice());
      if (rotated) {
        // Rotating by -90 draws upward, so the origin is moved down by the whole label's length
        // (text and arrow) to keep the label centred.
        transform.translate(0.0F, (size.y - requiredWidth) / 2 + requiredWidth);
        transform.rotate(-90.0F);
      } else {
        // Turning by 90 makes the text's height extend toward smaller x, so the origin moves right
        // by the label height plus 2. The label is centred along y in the same way as in the
        // rotated case.
        transform.translate(labelSize.y + 2, (size.y - requiredWidth) / 2);
        transform.rotate(90.0F);
      }

      gc.setTransform(transform);
      gc.drawString(label, 0, 0, true);
      // The arrow is filled in the text colour.
      gc.setBackground(gc.getForeground());
      // Arrow coordinates are in the label's rotated space. With a 40x12 label and descent 3, the
      // centre is at 46 and the corners are (40,9), (52,9) and (46,1): the base sits on the
      // baseline and the tip points to the top of the text.
      int arrowCenterX = labelSize.x + 4 + arrowSize / 2;
      gc.fillPolygon(new int[]{arrowCenterX - arrowSize / 2, labelSize.y - descent, arrowCenterX + arrowSize / 2, labelSize.y - descent, arrowCenterX, 1});
      // The transform is cleared before it is disposed, so the GC no longer refers to it.
      gc.setTransform(null);
      transform.dispose();
    }
  }
}
