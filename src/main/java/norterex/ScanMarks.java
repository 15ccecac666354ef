package norterex;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The paths a scan has reached, each with the deepest level it was reached at.
 */
class ScanMarks extends ScanRanges {
  void mark(PathResolver path, ScanLevel level) {
    put(path, level);
  }

  /**
   * Marks the scanned ranges, and the submodule paths they cover as SHALLOW.
   */
  static void apply(@Nullable ScanMarks marks, ScanRanges ranges, Set nodePaths) {
    // With no marks to record into, the call does nothing.
    if (marks == null) {
      return;
    }
    for (ScanRange range : ranges.asList()) {
      marks.mark(range.path(), range.level());
    }
    // Each covered submodule path gets its own SHALLOW mark besides its range's.
    for (PathResolver path : (Set<PathResolver>)nodePaths) {
      if (ranges.covers(path)) {
        marks.mark(path, ScanLevel.SHALLOW);
      }
    }
  }
}
