package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scan ranges, at most one per path: of two for the same path the deeper one counts.
 */
class ScanRanges implements ScanScope, ScanFlags {
  private final Map<PathResolver, ScanLevel> levels = new TreeMap<>(PathOrder.NATURAL);

  @NotNull
  static ScanRanges of(@NotNull Collection ranges) {
    ScanRanges result = new ScanRanges();
    for (ScanRange range : (Collection<ScanRange>)ranges) {
      result.put(range.path(), range.level());
    }
    return result;
  }

  @NotNull
  static ScanRanges of(@NotNull PathResolver path, @NotNull ScanLevel level) {
    ScanRanges result = new ScanRanges();
    result.put(path, level);
    return result;
  }

  void put(@NotNull PathResolver path, @NotNull ScanLevel level) {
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
  boolean covers(@NotNull PathResolver path) {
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

  @NotNull
  @Override
  public List<ScanRange> asList() {
    List<ScanRange> list = new ArrayList<>();
    levels.forEach((path, level) -> list.add(new ScanRange(path, level)));
    return list;
  }

  @NotNull
  Collection getAll() {
    return asList();
  }

  @Override
  public String toString() {
    return levels.toString();
  }
}
