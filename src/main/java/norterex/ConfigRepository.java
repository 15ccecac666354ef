package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * A repository as Git-Flow reads and writes its config (see RepoSession).
 */
public interface ConfigRepository {
  @NotNull
  GitConfigFile getConfig();

  @NotNull
  Path getGitDir();

  /**
   * The options with which the repository's config files are read.
   */
  @NotNull
  ConfigOptions getConfigContext();
}
