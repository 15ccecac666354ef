package norterex;

import org.eclipse.jgit.submodule.SubmoduleWalk.IgnoreSubmoduleMode;

/**
 * What a refresher takes from the repository's settings.
 */
interface RepoSource {
  /**
   * Like getOptions, taken as given; no range is checked here.
   */
  int getCacheSize();

  /**
   * ALL leaves submodule nodes unscanned.
   */
  IgnoreSubmoduleMode getOptions();
}
