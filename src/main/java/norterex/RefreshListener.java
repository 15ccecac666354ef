package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hears of every scan of a refresh.
 */
interface RefreshListener {
  /**
   * A scan covered ranges; in a scan of part of the tree, dropped holds the paths whose old nodes
   * and edges it dropped (null after a full scan).
   */
  void scanned(@NotNull ScanRanges ranges, @Nullable Set dropped);
}
