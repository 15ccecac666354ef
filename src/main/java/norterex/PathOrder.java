package norterex;

import java.util.Comparator;

/**
 * Orders of paths.
 */
enum PathOrder implements Comparator<PathResolver> {
  /** By the path text, so a directory comes right before what it holds. */
  NATURAL;

  @Override
  public int compare(PathResolver a, PathResolver b) {
    // String compareTo orders by character code, for example a, a/b, ab.
    return a.getPath().compareTo(b.getPath());
  }
}
