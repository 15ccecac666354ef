/*
 * Builds a composite that shows the description text of a ReportMode in a word-wrapping label;
 * create is the only way to make one, and the composite belongs to the given parent.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/**
 * The part of a dialog that tells what the program reports.
 */
public final class ReportWidgets extends Composite {
  private ReportWidgets(@NotNull ReportMode mode, @NotNull Composite parent) {
    super(parent, SWT.NONE);
    setLayout(new GridLayout());
    Label label = new Label(this, SWT.WRAP);
    label.setText(mode.description);
    GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
    // The label wraps, so without a width hint the layout would size it to the whole text on one
    // line; 420 pixels caps the width it asks for.
    data.widthHint = 420;
    label.setLayoutData(data);
  }

  @NotNull
  public static ReportWidgets create(@NotNull ReportMode mode, @NotNull Composite parent) {
    return new ReportWidgets(mode, parent);
  }
}
