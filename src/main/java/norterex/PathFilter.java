package norterex;

import java.util.Collection;

/**
 * Tells which paths scan ranges reach.
 */
class PathFilter {
  private final Collection<ScanRange> ranges;
  private final boolean shallow;

  PathFilter(Collection scans, boolean shallow) {
    // Kept as given, not copied.
    this.ranges = scans;
    this.shallow = shallow;
  }

  /**
   * Whether a range (SHALLOW ones only if shallow) covers path.
   */
  boolean accept(PathResolver path) {
    for (ScanRange range : ranges) {
      // Ranges that are not FULL count only when shallow is set.
      if ((shallow || range.level() == ScanLevel.FULL) && range.covers(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether a range lies at path (bare) or at or below it (not bare).
   */
  boolean accept(PathResolver path, boolean bare) {
    for (ScanRange range : ranges) {
      // bare: a range exactly at path. Otherwise any range at path or below it counts, for example
      // a range at a/b for path a.
      if (bare ? range.path().equals(path) : range.path().isBelow(path)) {
        return true;
      }
    }
    return false;
  }
}
