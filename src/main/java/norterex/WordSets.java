package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Two sets of paths (PathResolver) whose words an editor knows: the primary ones are offered first.
 */
public final class WordSets {
  @NotNull
  public final Set primary;
  @NotNull
  public final Set secondary;

  /**
   * The sets are kept as passed, not copied; later changes to them show here.
   */
  public WordSets(@NotNull Set primary, @NotNull Set secondary) {
    this.primary = primary;
    this.secondary = secondary;
  }
}
