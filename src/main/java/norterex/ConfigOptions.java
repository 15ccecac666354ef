package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * How config files are found: the global (user) config file that repository configs are read
 * over.
 */
public final class ConfigOptions {
  private final Path globalFile;

  public ConfigOptions(@NotNull Path globalFile) {
    // The file need not exist.
    this.globalFile = globalFile;
  }

  @NotNull
  public Path getGlobalFile() {
    return globalFile;
  }
}
