package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A branch as the settings and policies see it; every BranchRef is a RefName.
 */
public interface BranchRef {
  @NotNull
  static RefName parse(@NotNull String fullName) {
    // Takes a full name, such as refs/heads/main.
    return RefName.parse(fullName);
  }

  @NotNull
  static RefName create(@NotNull String branchName) {
    // Takes a short local name, such as main.
    return RefName.ofBranch(branchName);
  }

  @NotNull
  static RefName createRemote(@NotNull String remoteName, @NotNull String branchName) {
    return RefName.remoteBranch(remoteName, branchName);
  }

  /**
   * The short name: "main" for a local branch, "origin/main" for a remote-tracking one.
   */
  @NotNull
  String getName();

  /**
   * The full ref name, such as refs/heads/main.
   */
  @NotNull
  String getFullName();

  boolean isLocal();

  boolean isRemote(boolean includeServerRefs);

  /**
   * The branch without its remote: "main" for both main and origin/main.
   */
  @NotNull
  String getBranchName();

  /**
   * The remote of a remote-tracking branch, else null.
   */
  @Nullable
  RemoteName getRemoteName();
}
