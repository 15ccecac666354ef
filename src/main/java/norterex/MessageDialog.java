/*
 * Builds the message dialog's contents: an icon in the first column, with the bold header above
 * the marked-up body text in the second.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog with an icon, a header and a text in GraphEvent's markup, whose links open their URL
 * in the browser.
 */
public class MessageDialog extends Dialog {
  private final MessageIcon icon;
  private final String header;
  private final String text;
  private final boolean defaultCancel;

  public MessageDialog(@NotNull MessageIcon icon, @Nullable String id, @NotNull String title, @NotNull String header,
      @NotNull String text, @NotNull String okLabel, @NotNull String cancelLabel, boolean defaultCancel,
      @Nullable ProgressListener progress) {
    // Passes the title, border and close style bits, the dialog id and both button labels to
    // Dialog.
    super(SWT.TITLE | SWT.BORDER | SWT.CLOSE, id, okLabel, cancelLabel);
    this.icon = icon;
    this.header = header;
    this.text = text;
    this.defaultCancel = defaultCancel;
    setTitle(title);
  }

  public void show(@NotNull DialogOptions options, @NotNull DialogCallback callback) {
    // Resize and close bits are added only when the options ask for them, and blocking is passed
    // on unchanged.
    show(SWT.TITLE | SWT.BORDER | (options.resizable ? SWT.RESIZE : 0) | (options.closable ? SWT.CLOSE : 0), options.blocking, callback);
  }

  @Override
  protected boolean defaultCancel() {
    // Returns the constructor's choice of whether the dialog defaults to cancel.
    return defaultCancel;
  }

  @Override
  protected void createContents(@NotNull Composite parent) {
    Composite panel = Layouts.createPanel(parent);
    panel.setLayout(new GridLayout(2, false));
    Label image = new Label(panel, SWT.NONE);
    // SWT owns the system image, so it is not disposed here.
    image.setImage(parent.getDisplay().getSystemImage(icon.image));
    // The icon spans two rows, so the header and the body stack in the second column beside it.
    image.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 2));
    Label headerLabel = new Label(panel, SWT.WRAP);
    headerLabel.setText(header);
    Layouts.setBold(headerLabel);
    StyledText body = new StyledText(panel, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
    // Uses the panel's background so the read-only text looks like part of the dialog.
    body.setBackground(panel.getBackground());
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    // A preferred width of 460 pixels gives the wrapping text a width to wrap at.
    data.widthHint = 460;
    body.setLayoutData(data);
    GraphEvent builder = new GraphEvent();
    builder.addMarkup(text);
    // A clicked link's URL goes to Browser.open.
    builder.show(body, Browser::open);
  }
}
