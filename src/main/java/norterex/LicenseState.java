package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How the user uses the program, as the settings keep it: commercially unless the setting
 * license.commercial is false, and still evaluating it while not registered.
 */
public final class LicenseState {
  private final Settings settings;

  public LicenseState(@NotNull Settings settings) {
    this.settings = settings;
  }

  public boolean isCommercial() {
    // Defaults to true, so an absent setting counts as commercial use.
    return settings.getBoolean("license.commercial", true);
  }

  public boolean isEvaluation() {
    // Evaluating whenever not registered, independent of the commercial setting.
    return !settings.isRegistered();
  }
}
