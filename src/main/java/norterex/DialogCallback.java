package norterex;

/**
 * Told when a dialog closes: ok is true when its OK button closed it.
 */
public interface DialogCallback {
  /**
   * Ignores the result. open uses this callback and reads the result from the dialog instead.
   */
  DialogCallback NONE = ok -> {
  };

  void closed(boolean ok);
}
