package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog with a header (a title and a message), the subclass's control and a line for an error
 * message; while an error message shows, OK cannot be pressed.
 */
public abstract class AbstractDialog extends Dialog {
  private final String header;
  private final String message;
  @Nullable
  private String errorMessage;
  private Label errorLabel;

  /**
   * Listens to the changes of the dialog's fields: checks again whether OK may be pressed.
   */
  protected final Listener changeListener = event -> getButtonBar().setOkEnabled(errorMessage == null);

  protected AbstractDialog(int style, @NotNull String id, @NotNull String header, @NotNull String message, @Nullable ProgressListener progress) {
    super(style, id, "OK", "Cancel");
    this.header = header;
    this.message = message;
  }

  @NotNull
  protected abstract Control createControl(@NotNull Composite parent);

  public void setErrorMessage(@Nullable String errorMessage) {
    this.errorMessage = errorMessage;
    // errorLabel exists only after createContents has run. Calling this method earlier throws a
    // NullPointerException.
    errorLabel.setText(errorMessage != null ? errorMessage : "");
    // The whole shell is laid out again, because a longer or shorter message changes the wrapped
    // label's height.
    errorLabel.getShell().layout(true, true);
    // The event is null; the listener ignores it and only enables or disables OK.
    changeListener.handleEvent(null);
  }

  @Override
  protected void createContents(@NotNull Composite parent) {
    Label headerLabel = new Label(parent, SWT.NONE);
    headerLabel.setText(header);
    Layouts.setBold(headerLabel);
    wrapping(new Label(parent, SWT.WRAP)).setText(message);
    // The control goes between the message and the error line. Its return value is not kept.
    createControl(parent);
    errorLabel = wrapping(new Label(parent, SWT.WRAP));
    errorLabel.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
  }

  private static Label wrapping(Label label) {
    GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
    // The width hint makes the SWT.WRAP labels wrap at 460 pixels rather than widen the dialog to
    // one long line.
    data.widthHint = 460;
    label.setLayoutData(data);
    return label;
  }
}
