package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public final class InputSources {
  private InputSources() {
  }

  /**
   * Opens the config file for reading; one that cannot be opened is a ConfigException.
   */
  @NotNull
  public static InputStream openInputStream(@NotNull Path file) throws ConfigException {
    try {
      // The caller owns the stream and must close it.
      return Files.newInputStream(file);
    }
    catch (IOException e) {
      // Any IOException, a missing file included, becomes a ConfigException.
      throw new ConfigException(e);
    }
  }
}
