package norterex;

import java.nio.file.Path;

/**
 * A repository key of a working tree directory; keys of the same directory are equal.
 */
class PathKey implements RepositoryKey {
  private final Path path;

  PathKey(Path path) {
    // Made absolute and normalized, so a/../b and b from the same directory give equal keys. Links
    // are not resolved.
    this.path = path.toAbsolutePath().normalize();
  }

  @Override
  public Path getPath() {
    return path;
  }

  @Override
  public boolean equals(Object o) {
    // The classes must match exactly, so a key of a subclass never equals a PathKey.
    return o != null && o.getClass() == getClass() && ((PathKey)o).path.equals(path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public String toString() {
    return path.toString();
  }
}
