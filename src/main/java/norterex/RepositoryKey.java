package norterex;

import java.io.File;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Identifies a repository by its working tree directory.
 */
public interface RepositoryKey {
  @NotNull
  Path getPath();

  /**
   * The path of this repository inside the working tree of parent, or null if it is not below it.
   */
  @Nullable
  default PathResolver getPathOf(@NotNull RepositoryKey parent) {
    Path dir = parent.getPath();
    Path path = getPath();
    // A repository is not inside itself, so an equal path gives null. Path.startsWith compares
    // whole name elements, so /a/bc is not below /a/b.
    if (path.equals(dir) || !path.startsWith(dir)) {
      return null;
    }
    // Separators become '/' on every platform; for example, sub\mod on Windows gives "sub/mod".
    return PathResolver.of(dir.relativize(path).toString().replace(File.separatorChar, '/'));
  }
}
