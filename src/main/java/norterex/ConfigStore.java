package norterex;

import java.util.Set;

import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A config that the repository settings read and change: typed reads, removal, and the names
 * present in a section (a layered config includes the names of its base).
 */
public class ConfigStore extends ConfigReader {
  public ConfigStore(@NotNull Config config) {
    super(config);
  }

  /**
   * The value as the type of the default, a Boolean or an enum constant; the default when the key
   * is absent.
   */
  @SuppressWarnings("unchecked")
  public <T> T get(@NotNull String section, @Nullable String subsection, @NotNull String name, @NotNull T defaultValue) throws ConfigException {
    // Only Boolean and enum defaults are handled. Any other type fails the cast to Enum with a
    // ClassCastException, which is not wrapped.
    try {
      if (defaultValue instanceof Boolean) {
        return (T)Boolean.valueOf(config.getBoolean(section, subsection, name, (Boolean)defaultValue));
      }
      // JGit throws IllegalArgumentException for an unknown enum name, which is rethrown as
      // ConfigException.
      return (T)config.getEnum(section, subsection, name, (Enum)defaultValue);
    }
    catch (IllegalArgumentException e) {
      throw new ConfigException(e);
    }
  }

  public void setBoolean(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean value) {
    // Written as true or false, in memory only.
    config.setBoolean(section, subsection, name, value);
  }

  public void unset(@NotNull String section, @Nullable String subsection, @NotNull String name) {
    config.unset(section, subsection, name);
  }

  /**
   * The names of the keys set in the section (case-insensitive, as in git).
   */
  @NotNull
  public Set<String> getValues(@NotNull String section, @Nullable String subsection) {
    // The true flag makes JGit include the names from the base config.
    return config.getNames(section, subsection, true);
  }

  /**
   * Writes the section header, without keys, if the section is not there yet.
   */
  public void addKey(@NotNull String section, @Nullable String subsection) {
    // With a subsection, the header is written when that subsection is missing, even if the
    // section exists.
    if (!config.getSections().contains(section) || subsection != null && !config.getSubsections(section).contains(subsection)) {
      // JGit keeps a header whose last key is removed, so a key is set and removed again.
      config.setString(section, subsection, "x", "");
      // Removed again at once, so no key named x is left behind.
      config.unset(section, subsection, "x");
    }
  }

  @NotNull
  public Set<String> getSections() {
    return config.getSections();
  }

  /**
   * The names of the keys set in the section itself, not in its subsections.
   */
  @NotNull
  public Set<String> getNames(@NotNull String section) {
    return config.getNames(section);
  }
}
