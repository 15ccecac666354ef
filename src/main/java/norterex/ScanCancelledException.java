package norterex;

/**
 * A scan stopped because its monitor was cancelled.
 */
class ScanCancelledException extends ScanException {
  /**
   * A ScanException, so handlers of scan failures also catch cancellation.
   */
  ScanCancelledException() {
    super("Scan cancelled");
  }
}
