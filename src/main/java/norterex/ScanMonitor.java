package norterex;

/**
 * Tells a running refresh whether it is to stop.
 */
interface ScanMonitor {
  /** A monitor that never cancels. */
  ScanMonitor NONE = () -> false;

  /**
   * ScanFilter checks this per range and stops with ScanCancelledException.
   */
  boolean isCancelled();
}
