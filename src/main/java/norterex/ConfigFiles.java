package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

public final class ConfigFiles {
  private ConfigFiles() {
  }

  /**
   * The directory that holds the repository's config: for a linked worktree's git dir, the main
   * repository's one.
   */
  @NotNull
  public static Path resolveGitDir(@NotNull Path gitDir) throws ConfigException {
    // setMustExist makes a missing or invalid git dir fail here instead of giving an empty
    // repository. The repository is closed on return.
    try (Repository repository = new FileRepositoryBuilder().setGitDir(gitDir.toFile()).setMustExist(true).build()) {
      File commonDir = repository.getCommonDirectory();
      // Falls back to gitDir when JGit reports no common dir.
      return commonDir != null ? commonDir.toPath() : gitDir;
    }
    catch (IOException | IllegalArgumentException e) {
      throw new ConfigException(e);
    }
  }

  /**
   * The file at path, not read yet (see ConfigFile.reload).
   */
  @NotNull
  public static ConfigFile load(@NotNull Path path, @NotNull ConfigOptions options) {
    // options is not used. Nothing is read until reload.
    return new ConfigFile(new FileBasedConfig(path.toFile(), FS.DETECTED));
  }

  @NotNull
  public static ConfigFile loadGlobal(@NotNull ConfigOptions options) {
    // The global file need not exist. reload then gives an empty config.
    return load(options.getGlobalFile(), options);
  }
}
