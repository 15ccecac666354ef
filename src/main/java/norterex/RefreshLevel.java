package norterex;

/**
 * How far a working tree model has been refreshed.
 */
enum RefreshLevel {
  NONE, FULL;

  static int compare(RefreshLevel a, RefreshLevel b) {
    // Declaration order: negative when a is less refreshed than b.
    return a.compareTo(b);
  }
}
