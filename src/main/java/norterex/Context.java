package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What repository operations need from the program: the settings for reading git configs.
 */
public class Context implements RepoContext {
  /**
   * ContextAdapter reuses this same ConfigOptions object.
   */
  private final ConfigOptions settings;

  public Context(@NotNull ConfigOptions settings) {
    this.settings = settings;
  }

  @NotNull
  public ConfigOptions getSettings() {
    return settings;
  }
}
