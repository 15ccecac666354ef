/*
 * Wraps an SWT check button in a composite whose FillLayout makes the button fill it; state and
 * listeners go straight to the button.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * A check box with its label.
 */
public class CheckBoxField extends Composite {
  private final Button button;

  public CheckBoxField(@NotNull String label, @NotNull Composite parent) {
    super(parent, SWT.NONE);
    setLayout(new FillLayout());
    button = new Button(this, SWT.CHECK);
    button.setText(label);
  }

  public boolean isSelected() {
    return button.getSelection();
  }

  /**
   * Setting the state from code, as usual in SWT, sends no Selection event to listeners.
   */
  public void setSelected(boolean selected) {
    button.setSelection(selected);
  }

  /**
   * The listener hears each check and uncheck by the user.
   */
  public void addSelectionListener(@NotNull Listener listener) {
    button.addListener(SWT.Selection, listener);
  }
}
