package norterex;

/**
 * A flag that a callee raises for its caller: accepted, set and found are the one value.
 */
public final class ConnectionOptions {
  /**
   * volatile so that a value set on one thread is seen on another without locking.
   */
  private volatile boolean set;

  public void setAccepted(boolean accepted) {
    this.set = accepted;
  }

  public boolean isSet() {
    return set;
  }

  public boolean isFound() {
    return set;
  }
}
