/*
 * Persists the chosen compare type and the auto-select flag in Settings, under fixed keys.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class CompareTypeSettings {
  private final Settings settings;

  public CompareTypeSettings(Settings settings) {
    this.settings = settings;
  }

  @NotNull
  public CompareType getCompareType() {
    // Resolves the stored short name against CompareType.VALUES, falling back to
    // WORKING_TREE_VS_INDEX.
    return (CompareType)SettingsUtil.readEnum("compareType", CompareType.WORKING_TREE_VS_INDEX, CompareType.VALUES, settings);
  }

  public void setCompareType(@NotNull CompareType compareType) {
    SettingsUtil.writeEnum("compareType", compareType, settings);
  }

  public boolean isSelectCompareTypeAutomatically() {
    // Defaults to true when the key is absent.
    return settings.getBoolean("selectCompareTypeAutomatically", true);
  }

  public void setSelectCompareTypeAutomatically(boolean selectCompareTypeAutomatically) {
    settings.setBoolean("selectCompareTypeAutomatically", selectCompareTypeAutomatically);
  }
}
