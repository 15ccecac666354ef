package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A window that asks the user something and ends with its OK or its Cancel button (closing the
 * window counts as Cancel).
 */
public abstract class Dialog {
  /**
   * The labels of the dialog's two buttons, settable before the dialog is shown.
   */
  public static final class ButtonBar {
    private String okLabel = "OK";
    private String cancelLabel = "Cancel";
    private boolean okEnabled = true;
    /**
     * This is set only once the dialog is shown. Until then setOkEnabled just records the state,
     * and show applies it to the new button.
     */
    private Button okButton;

    public void setCancelLabel(@NotNull String label) {
      cancelLabel = label;
    }

    void setOkEnabled(boolean enabled) {
      okEnabled = enabled;
      // The button may not exist yet, or may already be disposed along with its closed window.
      if (okButton != null && !okButton.isDisposed()) {
        okButton.setEnabled(enabled);
      }
    }
  }

  private final ButtonBar buttonBar = new ButtonBar();
  private final int style;
  @Nullable
  private final String id;
  private String title = Product.getName();
  private Shell shell;
  /**
   * This stays false unless the OK button closed the dialog, so closing the window reads as
   * Cancel.
   */
  private boolean ok;

  protected Dialog(int style, @Nullable String id, @NotNull String okLabel, @NotNull String cancelLabel) {
    this.style = style;
    this.id = id;
    buttonBar.okLabel = okLabel;
    buttonBar.cancelLabel = cancelLabel;
  }

  public void setTitle(@NotNull String title) {
    this.title = title;
  }

  @NotNull
  public ButtonBar getButtonBar() {
    return buttonBar;
  }

  /**
   * Shows the dialog unless it was shown already, and waits until it is closed; true when its OK
   * button closed it.
   */
  public boolean open() {
    // A dialog that was already shown is not shown again. In that case open just returns the last
    // result.
    if (shell == null) {
      show(style, true, DialogCallback.NONE);
    }
    return ok;
  }

  protected abstract void createContents(@NotNull Composite parent);

  /**
   * The OK button was pressed: closes the dialog.
   */
  protected void apply() {
    close(true);
  }

  protected final void close(boolean ok) {
    this.ok = ok;
    // Disposing the shell fires the Dispose listener, which hands ok to the callback, so ok must
    // be set first.
    shell.dispose();
  }

  /**
   * Opens the window over the parent window; a blocking dialog is modal and returns when closed.
   */
  protected final void show(int style, boolean blocking, @NotNull DialogCallback callback) {
    Shell parent = Dialogs.getParentShell();
    // Blocking dialogs are application-modal. Other dialogs are modeless, and show returns at
    // once.
    shell = new Shell(parent, style | (blocking ? SWT.APPLICATION_MODAL : SWT.MODELESS));
    shell.setText(title);
    shell.setData(id);
    shell.setLayout(new GridLayout());
    createContents(shell);
    Composite bar = new Composite(shell, SWT.NONE);
    bar.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
    bar.setLayout(new GridLayout(2, true));
    buttonBar.okButton = addButton(bar, buttonBar.okLabel, this::apply);
    // Applies an enabled state that was set before the button existed.
    buttonBar.setOkEnabled(buttonBar.okEnabled);
    Button cancel = addButton(bar, buttonBar.cancelLabel, () -> close(false));
    shell.setDefaultButton(defaultCancel() ? cancel : buttonBar.okButton);
    shell.addListener(SWT.Dispose, e -> callback.closed(ok));
    shell.pack();
    Display display = shell.getDisplay();
    Rectangle area = parent != null ? parent.getBounds() : display.getPrimaryMonitor().getClientArea();
    Point size = shell.getSize();
    // Centres the dialog over the parent, or over the primary monitor's client area. For example,
    // an area at 0,0 of 1000x800 and a size of 400x300 give 300,250.
    shell.setLocation(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
    shell.open();
    // Runs the event loop until the shell is disposed, so a blocking show returns only after the
    // dialog is closed.
    while (blocking && !shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  /**
   * Whether Enter presses Cancel rather than OK.
   */
  protected boolean defaultCancel() {
    return false;
  }

  private static Button addButton(Composite bar, String label, Runnable action) {
    Button button = new Button(bar, SWT.PUSH);
    button.setText(label);
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // Buttons are at least 80 pixels wide, so short labels still get a usable button.
    data.widthHint = Math.max(80, button.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
    button.setLayoutData(data);
    button.addListener(SWT.Selection, e -> action.run());
    return button;
  }
}
