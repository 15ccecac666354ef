package norterex;

import java.util.Set;

import org.eclipse.jgit.lib.Config;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A config store with the key names of its sections, as Git-Flow reads them.
 */
public class GitConfig extends ConfigStore {
  public GitConfig(@NotNull Config config) {
    super(config);
  }

  /**
   * The names of the keys set in the (sub)section of this config.
   */
  @NotNull
  public Set<String> getSubsectionKeys(@NotNull String section, @Nullable String subsection) {
    // JGit reads a null subsection as the section itself, so a null subsection gives that
    // section's own keys only.
    return config.getNames(section, subsection);
  }

  @NotNull
  public Set<String> getSectionKeys(@NotNull String section) {
    return getNames(section);
  }
}
