package norterex;

import java.io.IOException;
import java.nio.file.Path;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;

/**
 * A config file, read by reload and written by save; a layered file reads through to its base
 * where it holds no value itself.
 */
public class ConfigFile extends GitConfig {
  ConfigFile(@NotNull FileBasedConfig config) {
    super(config);
  }

  /**
   * The file at path over base: reads give the file's value, else base's; writes and save touch
   * the file only.
   */
  @NotNull
  public static ConfigFile layered(@NotNull ConfigFile base, @NotNull Path path, @NotNull ConfigOptions options) {
    // options is not used. Base is read through JGit's parent chain, so base must be reloaded on
    // its own.
    return new ConfigFile(new FileBasedConfig(base.config, path.toFile(), FS.DETECTED));
  }

  @NotNull
  public static String describe(@NotNull ConfigFile file) {
    // The cast holds because every ConfigFile here is built over a FileBasedConfig.
    return ((FileBasedConfig)file.config).getFile().toString();
  }

  public boolean get(@NotNull String section, @NotNull String name, boolean defaultValue) throws ConfigException {
    return get(section, null, name, defaultValue);
  }

  /**
   * Reads the file again; a missing file gives an empty config.
   */
  public void reload() throws ConfigException {
    // load replaces the values in memory, so changes that were not saved are lost.
    try {
      ((FileBasedConfig)config).load();
    }
    catch (IOException | ConfigInvalidException e) {
      throw new ConfigException(e);
    }
  }

  /**
   * The IOException is rethrown unchecked, with no throws clause to warn callers.
   */
  @SneakyThrows(IOException.class)
  public void save() {
    ((FileBasedConfig)config).save();
  }
}
