package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Where a push of a branch goes: the target refs on one remote.
 */
public final class PushPlan {
  /**
   * Kept as given, so the caller's later changes to the list show through getTargets.
   */
  private final List targets;
  private final RemoteEntry remote;

  public PushPlan(@NotNull List targets, @NotNull RemoteEntry remote) {
    this.targets = targets;
    this.remote = remote;
  }

  /**
   * The RefNames pushed to.
   */
  @NotNull
  public List getTargets() {
    return targets;
  }

  @NotNull
  public RemoteEntry getRemote() {
    return remote;
  }
}
