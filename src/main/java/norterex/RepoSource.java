package norterex;

import org.eclipse.jgit.submodule.SubmoduleWalk.IgnoreSubmoduleMode;
import org.jetbrains.annotations.NotNull;

/**
 * What a refresher takes from the repository's settings.
 */
interface RepoSource {
  /**
   * How many objects a scan may keep in its cache.
   */
  int getCacheSize();

  /**
   * Which submodule differences a scan looks at: ALL leaves the submodule nodes unscanned.
   */
  @NotNull
  IgnoreSubmoduleMode getOptions();
}
