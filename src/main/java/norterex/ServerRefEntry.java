package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A remote-tracking branch present in the repository; its target is the remote-tracking branch
 * that it points to as a symbolic ref (origin/HEAD to origin/main), when that exists.
 */
public final class ServerRefEntry implements PushTarget {
  private final RefName branch;
  private final TrackingRemote remote;
  private final RefName target;
  private final StoreKey remoteKey;
  private final RefName mappedRef;

  /**
   * target is null when the branch is no symbolic ref or its target is missing; every other
   * argument must be non-null.
   */
  public ServerRefEntry(@NotNull RefName branch, @NotNull TrackingRemote remote, @Nullable RefName target, @NotNull StoreKey remoteKey, @NotNull RefName mappedRef) {
    this.branch = branch;
    this.remote = remote;
    this.target = target;
    this.remoteKey = remoteKey;
    this.mappedRef = mappedRef;
  }

  @NotNull
  public RefName getBranch() {
    return branch;
  }

  /**
   * The key of the remote that the branch belongs to (see TrackingRemote.getRefKey).
   */
  @NotNull
  public StoreKey getRefName() {
    // Gives remoteKey, the key of the branch's remote; the branch's own name comes from getBranch.
    return remoteKey;
  }

  @Override
  @Nullable
  public RefName getTarget() {
    return target;
  }
}
