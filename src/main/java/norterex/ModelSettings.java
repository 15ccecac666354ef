package norterex;

import org.eclipse.jgit.submodule.SubmoduleWalk.IgnoreSubmoduleMode;

/**
 * The settings a working tree model is refreshed with.
 */
class ModelSettings implements RepoSource {
  /**
   * Fixed for every refresh: a cache size of 16, and no submodule changes are ignored.
   */
  @Override
  public int getCacheSize() {
    return 16;
  }

  @Override
  public IgnoreSubmoduleMode getOptions() {
    return IgnoreSubmoduleMode.NONE;
  }
}
