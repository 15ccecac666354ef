package norterex;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Dialogs {
  private Dialogs() {
  }

  /**
   * The window that a new dialog belongs to: the active window of the display thread, else its
   * first visible window, else none.
   */
  @Nullable
  public static Shell getParentShell() {
    Display display = Display.getCurrent();
    // Off the display thread there is no current display, and so no parent.
    if (display == null) {
      return null;
    }
    if (display.getActiveShell() != null) {
      return display.getActiveShell();
    }
    // Otherwise the first visible shell in the display's order is used. Hidden shells never become
    // parents.
    for (Shell shell : display.getShells()) {
      if (shell.isVisible()) {
        return shell;
      }
    }
    return null;
  }

  /**
   * Warns the user with a notification over the parent shell, kept by the progress listener.
   */
  public static void showWarning(@NotNull String id, @NotNull String title, @NotNull String message, @Nullable String details,
      boolean modal, @NotNull ProgressListener monitor) {
    // Details, when given, follow the message on a new line.
    Notification.create(id, getParentShell(), title, details != null ? message + "\n" + details : message, modal, monitor);
  }
}
