package norterex;

/**
 * How a dialog is shown: resizable or not; blocking (modal, and show returns when it is closed) or
 * not; with the window's close box or only with its buttons.
 */
public final class DialogOptions {
  /**
   * Classes of this package read these fields directly. They never change after construction.
   */
  final boolean resizable;
  final boolean blocking;
  final boolean closable;

  public DialogOptions(boolean resizable, boolean blocking, boolean closable) {
    this.resizable = resizable;
    this.blocking = blocking;
    this.closable = closable;
  }
}
