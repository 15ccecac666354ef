package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a git config file is, such as the user's global one.
 */
public final class ConfigLocation {
  private final Path file;

  public ConfigLocation(@NotNull Path file) {
    this.file = file;
  }

  /**
   * The user's global git config: .gitconfig in the home folder.
   */
  @NotNull
  public static ConfigLocation global() {
    // user.home is read at each call. The path is built whether the file exists or not.
    return new ConfigLocation(Paths.get(System.getProperty("user.home"), ".gitconfig"));
  }

  /**
   * The file, or null when there is none.
   */
  @Nullable
  public Path getPath() {
    // Checked at each call, so a file created or deleted later is seen. A directory counts as
    // none.
    return Files.isRegularFile(file) ? file : null;
  }
}
