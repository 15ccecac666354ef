package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The user's choice about crash reporting, kept in the settings. Reporting counts as enabled until
 * the user chose.
 */
public final class CrashSettings {
  private static final String ENABLED = "crashReporting.enabled";
  private static final String PREVIEW_REQUIRED = "crashReporting.previewRequired";

  private final Settings settings;

  public CrashSettings(@NotNull Settings settings) {
    this.settings = settings;
  }

  /**
   * Whether a choice is stored.
   */
  public boolean isChosen() {
    // Any stored value counts as a choice, even one that is not a boolean.
    return settings.getString(ENABLED) != null;
  }

  public boolean isEnabled() {
    // true when no choice is stored, so reporting is on until the user decides.
    return settings.getBoolean(ENABLED, true);
  }

  public void setEnabled(boolean enabled) {
    settings.setBoolean(ENABLED, enabled);
  }

  public boolean isPreviewRequired() {
    // Off unless set.
    return settings.getBoolean(PREVIEW_REQUIRED, false);
  }

  public void setPreviewRequired(boolean required) {
    settings.setBoolean(PREVIEW_REQUIRED, required);
  }
}
