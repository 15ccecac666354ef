package norterex;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

public final class PathUtils {
  private PathUtils() {
  }

  @NotNull
  public static Path resolve(@NotNull String directory, @NotNull String name) {
    // An absolute name replaces directory, as Path.resolve does.
    return Paths.get(directory).resolve(name);
  }

  /**
   * The git directory of a working tree root (its .git folder, or where a .git file points), or the
   * root itself for a bare repository.
   */
  @NotNull
  public static Path getGitDir(@NotNull Path gitRoot) {
    // resolve gives null when gitRoot is not a repository, and the fallback then names a .git
    // folder that may not exist.
    File gitDir = RepositoryCache.FileKey.resolve(gitRoot.toFile(), FS.DETECTED);
    return gitDir != null ? gitDir.toPath() : gitRoot.resolve(Constants.DOT_GIT);
  }
}
