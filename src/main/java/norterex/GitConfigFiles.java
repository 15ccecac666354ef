/*
 * Creates a GitConfigFile backed by a JGit FileBasedConfig for the path, using the detected file
 * system; nothing is read from disk here.
 */
package norterex;

import java.nio.file.Path;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

public final class GitConfigFiles {
  private GitConfigFiles() {
  }

  /**
   * The file at path, not read yet (see GitConfigFile.load).
   */
  @NotNull
  public static GitConfigFile load(@NotNull Path path, @NotNull ConfigOptions options) {
    return new GitConfigFile(new FileBasedConfig(path.toFile(), FS.DETECTED));
  }
}
