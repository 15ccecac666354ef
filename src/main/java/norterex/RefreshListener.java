package norterex;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Hears of every scan of a refresh.
 */
interface RefreshListener {
  /**
   * A scan covered ranges; untracked holds the paths whose old nodes and edges it dropped (null
   * after a full scan).
   */
  void scanned(ScanRanges ranges, @Nullable Set untracked);
}
