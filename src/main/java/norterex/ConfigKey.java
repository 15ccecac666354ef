package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository setting: section, subsection, name and the value a boolean read gives when the key
 * is absent or not a boolean.
 */
public final class ConfigKey {
  /**
   * Read as false when absent or not a boolean, e.g. rebase = merges.
   */
  public static final ConfigKey PULL_REBASE = new ConfigKey("pull", null, "rebase", false);

  // Settings of the legacy norterex.config; a value equal to the default is not carried over into
  // the repository config when the legacy file is converted.
  public static final ConfigKey FETCH_PRUNE = new ConfigKey("norterex", "fetch", "prune", false);
  /**
   * Tag settings default to true, so only a false value is carried over.
   */
  public static final ConfigKey FETCH_TAGS = new ConfigKey("norterex", "fetch", "tags", true);
  public static final ConfigKey FETCH_FETCH_TAGS = new ConfigKey("norterex", "fetch", "fetch-tags", true);

  public final String section;
  /**
   * Null for a key directly in the section, as with pull.rebase.
   */
  public final String subsection;
  public final String name;
  public final boolean defaultValue;

  public ConfigKey(@NotNull String section, @Nullable String subsection, @NotNull String name, boolean defaultValue) {
    this.section = section;
    this.subsection = subsection;
    this.name = name;
    this.defaultValue = defaultValue;
  }

  @Nullable
  public String readString(@NotNull ConfigStore store) {
    // Null when the key is absent.
    return store.getString(section, subsection, name);
  }

  public boolean readBoolean(@NotNull ConfigStore store) {
    // defaultValue is given when the key is absent or not a boolean.
    return RepositoryConfig.readBooleanOr(section, subsection, name, defaultValue, store);
  }
}
