/*
 * Wraps a RepoSession and reads the config from it on every call. A static check tells whether a
 * directory is a git directory.
 */
package norterex;

import java.nio.file.Path;

import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

/**
 * A repository that the program keeps open.
 */
public final class Repo {
  private final RepoSession session;

  public Repo(@NotNull RepoSession session) {
    this.session = session;
  }

  @NotNull
  public RepoSession getSession() {
    return session;
  }

  @NotNull
  public RepoConfig getConfig() {
    return session.getConfig();
  }

  public static boolean isRepository(@NotNull Path gitDir) {
    // gitDir must be the git directory itself, not a working tree.
    return RepositoryCache.FileKey.isGitRepository(gitDir.toFile(), FS.DETECTED);
  }
}
