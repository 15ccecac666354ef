package norterex;

/**
 * How a notification's window behaves: whether it closes itself after a while, stays above the
 * other windows and takes the focus when it opens.
 */
public final class NotificationOptions {
  final boolean autoHide;
  final boolean onTop;
  final boolean focus;

  /**
   * When all three are false, the window is plain and stays until it is closed.
   */
  public NotificationOptions(boolean autoHide, boolean onTop, boolean focus) {
    this.autoHide = autoHide;
    this.onTop = onTop;
    this.focus = focus;
  }
}
