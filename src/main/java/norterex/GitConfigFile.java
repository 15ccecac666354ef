package norterex;

import lombok.SneakyThrows;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A config file that whole sections can be removed from.
 */
public class GitConfigFile extends ConfigFile {
  GitConfigFile(@NotNull FileBasedConfig config) {
    super(config);
  }

  /**
   * Reads the file (see reload).
   */
  @SneakyThrows(ConfigException.class)
  public void load() {
    // SneakyThrows lets ConfigException pass out even though it is not declared.
    reload();
  }

  /**
   * Removes the section's keys, not those of its subsections.
   */
  public void unsetSection(@NotNull String section, @Nullable String subsection) {
    // This changes only the config held in memory. Saving is what writes the file.
    config.unsetSection(section, subsection);
  }
}
