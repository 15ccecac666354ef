package norterex;

/**
 * The working tree side of an entry: ChangeKind.CLEAN when the file equals the index, else the
 * kind of the difference.
 */
interface ScanRelevance {
  static boolean check(ScanRelevance relevance, boolean clean) {
    // True for CLEAN with clean set, or for any other kind with clean unset; CLEAN is compared by
    // identity.
    return (relevance == ChangeKind.CLEAN) == clean;
  }
}
