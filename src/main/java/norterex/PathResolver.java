package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path inside a repository's working tree, '/'-separated; ROOT is the empty path.
 */
public class PathResolver {
  public static final PathResolver ROOT = new PathResolver("");

  private final String path;

  protected PathResolver(@NotNull String path) {
    this.path = path;
  }

  @NotNull
  public static PathResolver of(@NotNull String path) {
    // The empty path always gives the shared ROOT.
    return path.isEmpty() ? ROOT : new PathResolver(path);
  }

  @NotNull
  public String getPath() {
    return path;
  }

  /**
   * The path of name in this directory.
   */
  @NotNull
  public PathResolver resolve(@NotNull String name) {
    // No separator after ROOT: ROOT.resolve("a") is a, and a.resolve("b") is a/b.
    return of(path.isEmpty() ? name : path + "/" + name);
  }

  /**
   * The directory that holds this path, or null for ROOT.
   */
  @Nullable
  public PathResolver getParent() {
    // A top-level path has no '/', so lastIndexOf gives -1, max makes it 0, and the parent is
    // ROOT; a/b gives a.
    return path.isEmpty() ? null : of(path.substring(0, Math.max(0, path.lastIndexOf('/'))));
  }

  /**
   * Whether this path is the given path or lies below it.
   */
  public boolean isBelow(@NotNull PathResolver other) {
    // Everything is below ROOT, and the "/" keeps ab from counting as below a.
    return other.path.isEmpty() || path.equals(other.path) || path.startsWith(other.path + "/");
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PathResolver && ((PathResolver)o).path.equals(path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public String toString() {
    // ROOT prints as / so it is not blank.
    return path.isEmpty() ? "/" : path;
  }
}
