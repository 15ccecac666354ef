package norterex;

import org.eclipse.jgit.submodule.SubmoduleWalk.IgnoreSubmoduleMode;
import org.jetbrains.annotations.NotNull;

/**
 * The settings a working tree model is refreshed with.
 */
class ModelSettings implements RepoSource {
  @Override
  public int getCacheSize() {
    return 16;
  }

  @NotNull
  @Override
  public IgnoreSubmoduleMode getOptions() {
    return IgnoreSubmoduleMode.NONE;
  }
}
