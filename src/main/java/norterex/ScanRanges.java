/*
 * Collects scan ranges into a sorted map from path to level, so each path keeps a single level.
 * Both of() factories fill it through put, which on a repeated path keeps the level that compares
 * higher. get looks a path up directly, while asList, covers and getAll rebuild ScanRange records
 * from the map in key order.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * Scan ranges, at most one per path: of two for the same path the deeper one counts.
 */
class ScanRanges implements ScanScope, ScanFlags {
  private final Map<PathResolver, ScanLevel> levels = new TreeMap<>(PathOrder.NATURAL);

  static ScanRanges of(Collection ranges) {
    ScanRanges result = new ScanRanges();
    for (ScanRange range : (Collection<ScanRange>)ranges) {
      result.put(range.path(), range.level());
    }
    return result;
  }

  static ScanRanges of(PathResolver path, ScanLevel level) {
    ScanRanges result = new ScanRanges();
    result.put(path, level);
    return result;
  }

  void put(PathResolver path, ScanLevel level) {
    // merge stores the level when the path is new; for a known path the lambda keeps whichever of
    // the two compares higher, so put(p, A) then put(p, B) with B above A leaves B, and the
    // reverse order leaves B too.
    levels.merge(path, level, (a, b) -> a.compareTo(b) >= 0 ? a : b);
  }

  @Nullable
  @Override
  public ScanLevel get(PathResolver path) {
    return levels.get(path);
  }

  /**
   * Whether one of the ranges covers path.
   */
  boolean covers(PathResolver path) {
    // Builds the list anew and tests each range in turn on every call, so the cost grows with the
    // number of ranges.
    for (ScanRange range : asList()) {
      if (range.covers(path)) {
        return true;
      }
    }
    return false;
  }

  boolean isEmpty() {
    return levels.isEmpty();
  }

  int size() {
    return levels.size();
  }

  @Override
  public List<ScanRange> asList() {
    List<ScanRange> list = new ArrayList<>();
    // Map order, so the list comes sorted by PathOrder.NATURAL.
    levels.forEach((path, level) -> list.add(new ScanRange(path, level)));
    return list;
  }

  Collection getAll() {
    return asList();
  }

  @Override
  public String toString() {
    return levels.toString();
  }
}
