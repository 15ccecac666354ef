/*
 * Offers single-value lookups on a parsed git config; getValue passes through to getString, and
 * the package-private constructor keeps creation inside this package, as in ConfigReader.read.
 */
package norterex;

import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A git config file read by ConfigReader.read.
 */
public class ConfigDocument extends ConfigReader {
  ConfigDocument(@NotNull Config config) {
    super(config);
  }

  @Nullable
  public String getValue(@NotNull String section, @Nullable String subsection, @NotNull String name) {
    return getString(section, subsection, name);
  }
}
