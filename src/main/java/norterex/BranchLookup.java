package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * What RemoteConfig.findBranchEntry finds for a local branch: its upstream, if that exists.
 */
public interface BranchLookup {
  @Nullable
  BranchRef getUpstream();
}
