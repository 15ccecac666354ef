package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Tells which paths scan ranges reach.
 */
class PathFilter {
  private final Collection<ScanRange> ranges;
  private final boolean shallow;

  /**
   * @param shallow Whether SHALLOW ranges count in accept(path).
   */
  PathFilter(@NotNull Collection scans, boolean shallow) {
    this.ranges = scans;
    this.shallow = shallow;
  }

  /**
   * Whether a range covers path.
   */
  boolean accept(@NotNull PathResolver path) {
    for (ScanRange range : ranges) {
      if ((shallow || range.level() == ScanLevel.FULL) && range.covers(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether a range lies at path (bare) or at or below it (not bare).
   */
  boolean accept(@NotNull PathResolver path, boolean bare) {
    for (ScanRange range : ranges) {
      if (bare ? range.path().equals(path) : range.path().isBelow(path)) {
        return true;
      }
    }
    return false;
  }
}
