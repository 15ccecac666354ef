/*
 * Tests the vertical side button that runs a SideAction. Each test builds the button in a packed
 * shell with red as its separator colour, then checks its painted pixels, which mouse sequences
 * fire the action, and its tooltip. Mouse input is simulated by sending events straight to the
 * control. The runs counter, which the action's runnable increments, records how often the action
 * fired.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChangesSideButtonTest {
  private final Shell shell = new Shell(Display.getDefault());
  private int runs;
  private final SideAction action = new SideAction("Changes", () -> runs++);
  private final Control button;

  ChangesSideButtonTest() {
    shell.setLayout(new GridLayout());
    button = new ChangesSideButton("Changes", true, action, new ColorFactory(new RGB(255, 0, 0)), shell).getControl();
    shell.pack();
  }

  @AfterEach
  void dispose() {
    shell.dispose();
  }

  /**
   * Builds an SWT event with button and position and hands it to the control's listeners directly,
   * so no real pointer or open window is needed.
   */
  private void mouse(int type, int button, int x, int y) {
    Event event = new Event();
    event.button = button;
    event.x = x;
    event.y = y;
    this.button.notifyListeners(type, event);
  }

  /**
   * Resets the counter, presses at (x, y) and releases at (toX, toY) with the same button, and
   * returns how often the action ran in between, so 1 means the pair counted as a click.
   */
  private int click(int button, int x, int y, int toX, int toY) {
    runs = 0;
    mouse(SWT.MouseDown, button, x, y);
    mouse(SWT.MouseUp, button, toX, toY);
    return runs;
  }

  @Test
  void paintsRotatedLabel() {
    shell.open();
    Point size = button.getSize();
    // A rotated label makes the button more than twice as tall as it is wide. The size goes into
    // the message so that a failure shows it.
    assertTrue(size.y > 2 * size.x, size.toString());
    Image image = new Image(shell.getDisplay(), size.x, size.y);
    GC gc = new GC(image);
    button.print(gc);
    gc.dispose();
    ImageData data = image.getImageData();
    image.dispose();
    int top = size.y, bottom = 0;
    for (int y = 0; y < size.y; y++) {
      // On every row the rightmost pixel column must be the separator colour handed to the
      // ColorFactory.
      assertEquals(new RGB(255, 0, 0), data.palette.getRGB(data.getPixel(size.x - 1, y)), "separator at " + y);
      for (int x = 0; x < size.x - 1; x++) {
        RGB rgb = data.palette.getRGB(data.getPixel(x, y));
        // A pixel whose channels sum below 300 counts as dark ink. Top and bottom end up as the
        // first and last rows that hold any ink.
        if (rgb.red + rgb.green + rgb.blue < 300) {
          top = Math.min(top, y);
          bottom = y;
        }
      }
    }
    // The text and, above it, the arrow span the button but for its ends.
    assertTrue(bottom - top > size.y - size.x, top + ".." + bottom + " of " + size.y);
  }

  @Test
  void leftClickInsideRunsAction() {
    Point size = button.getSize();
    // A move of 5 by 7 pixels between press and release still fires the action. A 17-pixel move
    // down, a release past the right edge, or button 3 fires nothing.
    assertEquals(1, click(1, 3, 3, 8, 10));
    assertEquals(0, click(1, 3, 3, 3, 20), "drag");
    assertEquals(0, click(1, size.x - 1, 3, size.x + 2, 3), "release outside");
    assertEquals(0, click(3, 3, 3, 3, 3), "right button");
  }

  @Test
  void toolTipFollowsAction() {
    action.setToolTip("Show changes");
    assertEquals("Show changes", button.getToolTipText());
  }
}
