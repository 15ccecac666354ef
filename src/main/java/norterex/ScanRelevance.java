package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The working tree side of an entry: ChangeKind.CLEAN when the file equals the index, else the
 * kind of the difference. It decides whether the entry counts as changed.
 */
interface ScanRelevance {
  /**
   * Whether relevance is clean (when clean is true) or not clean (when false).
   */
  static boolean check(@NotNull ScanRelevance relevance, boolean clean) {
    return (relevance == ChangeKind.CLEAN) == clean;
  }
}
