package norterex;

/**
 * A number that lambdas can change: a count, or the last index that matched.
 */
final class MatchTracker {
  /**
   * Has no lock, so it is meant for one thread.
   */
  private int last;

  MatchTracker(int initial) {
    last = initial;
  }

  void increment() {
    last++;
  }

  void setLast(int value) {
    last = value;
  }

  int last() {
    return last;
  }
}
