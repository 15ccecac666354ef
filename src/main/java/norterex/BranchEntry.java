package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tracking configuration of a local branch (branch.NAME).
 */
public class BranchEntry implements PushTarget, BranchLookup {
  private final String name;
  private final RefName branch;
  private final RemoteEntry remote;
  private final boolean remoteMissing;
  private final RefName upstream;
  /**
   * Unlike upstream, this may name a remote-tracking branch that does not exist.
   */
  private final RefName mappedUpstream;
  private final RefName mergeRef;
  private final Boolean rebase;
  private final RemoteEntry pushRemote;

  /**
   * @param remoteMissing the branch tracks a branch of this repository (remote ".")
   * @param upstream      the remote-tracking branch of the merge ref, if it exists
   * @param mappedUpstream the merge ref mapped through the remote's fetch specs, unchecked
   * @param mergeRef      branch.NAME.merge
   */
  public BranchEntry(@NotNull String name, @NotNull RefName branch, @Nullable RemoteEntry remote, boolean remoteMissing, @Nullable RefName upstream,
                     @Nullable RefName mappedUpstream, @Nullable RefName mergeRef, @Nullable Boolean rebase, @Nullable RemoteEntry pushRemote) {
    this.name = name;
    this.branch = branch;
    this.remote = remote;
    this.remoteMissing = remoteMissing;
    this.upstream = upstream;
    this.mappedUpstream = mappedUpstream;
    this.mergeRef = mergeRef;
    this.rebase = rebase;
    this.pushRemote = pushRemote;
  }

  /**
   * A copy of entry, for a subclass that adds to it.
   */
  protected BranchEntry(@NotNull BranchEntry entry) {
    // Copies every field as it stands, so the subclass starts with the same tracking
    // configuration.
    this(entry.name, entry.branch, entry.remote, entry.remoteMissing, entry.upstream, entry.mappedUpstream, entry.mergeRef, entry.rebase,
         entry.pushRemote);
  }

  /**
   * What tells the entry from others: its branch.
   */
  @NotNull
  public Object getKey() {
    // Entries with the same branch count as the same entry.
    return branch;
  }

  @NotNull
  public RefName getBranch() {
    return branch;
  }

  @Nullable
  public RemoteEntry getRemote() {
    return remote;
  }

  @Override
  @Nullable
  public RefName getUpstream() {
    // Null when there is no merge ref or its remote-tracking branch does not exist. The return
    // type narrows BranchLookup's BranchRef to RefName.
    return upstream;
  }

  @Nullable
  public RemoteEntry getPushRemote() {
    return pushRemote;
  }

  /**
   * A branch that tracks a branch of this repository has no remote to push to.
   */
  public boolean isDisabled() {
    // True only for a branch whose remote is this repository (remote ".").
    return remoteMissing;
  }

  @Override
  @Nullable
  public RefName getTarget() {
    // The push target is the checked upstream, never mappedUpstream.
    return upstream;
  }
}
