package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Lays out a form's controls one below the other, in the order they are added; a control's column
 * is its indent (addSpacing moves the column on by one), and a control that spans more than one row
 * takes the height that is left.
 */
public final class FormBuilder {
  private static final int INDENT = 16;

  private int column;
  private int rowCount;

  private FormBuilder() {
  }

  @NotNull
  public static FormBuilder create(@NotNull Composite parent) {
    GridLayout layout = new GridLayout();
    // With no margins, a nested form lines up with its parent's edge.
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    parent.setLayout(layout);
    return new FormBuilder();
  }

  public void reset() {
    column = 0;
    rowCount = 0;
  }

  public void newLine() {
    column = 0;
  }

  public void addSpacing() {
    column++;
  }

  public int getColumn() {
    return column;
  }

  public int getRowCount() {
    return rowCount;
  }

  public void endRow() {
    rowCount++;
  }

  public void add(@NotNull Control control, int column, int row) {
    add(control, column, row, 1, 1);
  }

  /**
   * Adds the control below the ones added before, indented by its column and by rows of space above.
   */
  public void add(@NotNull Control control, int column, int row, int columns, int rows) {
    // Only controls spanning several rows grab the extra vertical space.
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, rows > 1);
    // Each step indents by 16 pixels. For example, column 2 and row 1 give 32 across and 16 down.
    data.horizontalIndent = column * INDENT;
    data.verticalIndent = row * INDENT;
    data.horizontalSpan = columns;
    control.setLayoutData(data);
    // moveBelow(null) makes the control the last sibling, so the order of adding is the order on
    // screen.
    control.moveBelow(null);
  }
}
