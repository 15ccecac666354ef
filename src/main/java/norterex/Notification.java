package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message that the program raises for the user: it is logged and shown in a small window of its
 * own near the bottom right of the parent, which leaves the other windows usable unless it is
 * modal. The window opens once the caller has set the options and the priority. The progress
 * listener, when given, keeps it for its caller to read.
 */
public final class Notification {
  private static final Log LOG = LogFactory.getLog("norterex.notification");

  private final String id;
  private final String title;
  private final String message;
  /**
   * Until setOptions is called: not hidden automatically, not on top, and without focus.
   */
  private NotificationOptions options = new NotificationOptions(false, false, false);
  @Nullable
  private Icon icon;
  private Priority priority = Priority.NORMAL;

  private Notification(@NotNull String id, @NotNull String title, @NotNull String message) {
    this.id = id;
    this.title = title;
    this.message = message;
  }

  /**
   * Raises the notification: logs it and opens its window on the display thread (the parent's, or
   * the program's; without a display it has no window).
   */
  @NotNull
  public static Notification create(@NotNull String id, @Nullable Shell parent, @NotNull String title, @NotNull String message,
      boolean modal, @Nullable ProgressListener progress) {
    Notification notification = new Notification(id, title, message);
    // Logged at once, even when no window can be shown.
    LOG.info(id + ": " + title + "\n" + message);
    if (progress != null) {
      // The progress listener gets the notification before any window opens.
      progress.show(notification);
    }
    // Without a parent, the program's display is used; if that is null too, there is no window.
    Display display = parent != null ? parent.getDisplay() : Tasks.getDisplay();
    if (display != null) {
      // asyncExec runs open later on the display thread, so options and an icon set right after
      // create still apply. A parent disposed by then is replaced by none.
      display.asyncExec(() -> notification.open(parent != null && !parent.isDisposed() ? parent : null, modal));
    }
    return notification;
  }

  public void setOptions(@NotNull NotificationOptions options, @Nullable Icon icon) {
    this.options = options;
    this.icon = icon;
  }

  @NotNull
  public Notification setPriority(@NotNull Priority priority) {
    this.priority = priority;
    return this;
  }

  public String getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }

  private void open(@Nullable Shell parent, boolean modal) {
    // APPLICATION_MODAL blocks the program's other windows, while MODELESS leaves them usable.
    int style = SWT.TITLE | SWT.CLOSE | SWT.BORDER | (modal ? SWT.APPLICATION_MODAL : SWT.MODELESS) | (options.onTop ? SWT.ON_TOP : 0);
    Shell shell = new Shell(parent, style);
    shell.setText(Product.getName());
    // Two columns: the icon and the title side by side, with the message and the Close button
    // spanning both.
    shell.setLayout(new GridLayout(2, false));
    Label image = new Label(shell, SWT.NONE);
    if (icon != null) {
      // getSystemImage takes an SWT icon constant such as SWT.ICON_INFORMATION.
      image.setImage(shell.getDisplay().getSystemImage(icon.image));
    }
    Label titleLabel = new Label(shell, SWT.WRAP);
    titleLabel.setText(title);
    Layouts.setBold(titleLabel);
    titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    Label messageLabel = new Label(shell, SWT.WRAP);
    messageLabel.setText(message);
    GridData data = new GridData(SWT.FILL, SWT.TOP, true, true, 2, 1);
    // The message wraps at 400 pixels instead of growing to its full length under pack.
    data.widthHint = 400;
    messageLabel.setLayoutData(data);
    Button close = new Button(shell, SWT.PUSH);
    close.setText("Close");
    close.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
    close.addListener(SWT.Selection, e -> shell.dispose());
    // Packed before placing, so the size used for the position is final.
    shell.pack();
    Rectangle area = parent != null ? parent.getBounds() : shell.getDisplay().getPrimaryMonitor().getClientArea();
    Point size = shell.getSize();
    // Placed 16 pixels in from the bottom right, and Math.max pins it to the left or top edge when
    // it is bigger than the area. For example, a 1920x1080 area at 0,0 and a 420x200 shell give
    // 1484, 864.
    shell.setLocation(area.x + Math.max(0, area.width - size.x - 16), area.y + Math.max(0, area.height - size.y - 16));
    // open activates the shell and gives it focus, while setVisible only shows it.
    if (options.focus) {
      shell.open();
    }
    else {
      shell.setVisible(true);
    }
    if (options.autoHide) {
      // Closes itself after 10 seconds unless the user closed it first, and the check keeps it
      // from being disposed twice.
      shell.getDisplay().timerExec(10000, () -> {
        if (!shell.isDisposed()) {
          shell.dispose();
        }
      });
    }
  }
}
