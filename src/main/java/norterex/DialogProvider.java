package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Makes a dialog and opens it.
 */
public abstract class DialogProvider {
  @NotNull
  protected abstract Dialog createDialog();

  /**
   * Creates the dialog, shows it unless createDialog did, and waits until it is closed; true when
   * its OK button closed it.
   */
  public boolean open() {
    // Each call makes a new dialog, so every open starts with a fresh result.
    return createDialog().open();
  }
}
