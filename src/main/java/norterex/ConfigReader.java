package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.util.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and sets the values of a git config held by JGit; changes stay in memory unless a
 * subclass saves them.
 */
public class ConfigReader {
  /**
   * Package-visible so that subclasses and helpers in the package reach the JGit config directly.
   */
  final Config config;

  public ConfigReader(@NotNull Config config) {
    this.config = config;
  }

  /**
   * Reads a git config file from the stream, which it closes.
   */
  @NotNull
  public static ConfigDocument read(@NotNull InputStream in) throws ConfigException {
    // try (in) closes the caller's stream even when reading or parsing fails.
    try (in) {
      Config config = new Config();
      // Decoded as UTF-8 whatever the platform charset. Malformed bytes become replacement
      // characters, not errors.
      config.fromText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      return new ConfigDocument(config);
    }
    catch (IOException | ConfigInvalidException e) {
      throw new ConfigException(e);
    }
  }

  @Nullable
  public String getString(@NotNull String section, @Nullable String subsection, @NotNull String name) {
    // Null when absent. When the key has several values, JGit gives the last.
    return config.getString(section, subsection, name);
  }

  /**
   * All values of a multi-valued key, in file order.
   */
  @NotNull
  public String[] getStrings(@NotNull String section, @Nullable String subsection, @NotNull String name) {
    // An empty array when the key is absent.
    return config.getStringList(section, subsection, name);
  }

  public boolean getBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean defaultValue) {
    // JGit throws IllegalArgumentException for a value that is not a boolean. Here it is not
    // wrapped, unlike in ConfigStore.get.
    return config.getBoolean(section, subsection, name, defaultValue);
  }

  /**
   * Null when the key is absent or its value is not a boolean (such as rebase = merges).
   */
  @Nullable
  public Boolean getBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name) {
    String value = getString(section, subsection, name);
    // toBooleanOrNull takes git's spellings such as yes/no, on/off, true/false and 1/0.
    return value != null ? StringUtils.toBooleanOrNull(value) : null;
  }

  public void setString(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull String value) {
    // Replaces all values of the key with this one, in memory only.
    config.setString(section, subsection, name, value);
  }

  @NotNull
  public Set<String> getSubsections(@NotNull String section) {
    return config.getSubsections(section);
  }
}
