package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A branch as the settings and policies see it; every BranchRef is a RefName.
 */
public interface BranchRef {
  @NotNull
  static RefName parse(@NotNull String fullName) {
    return RefName.parse(fullName);
  }

  /**
   * The short name: "main" for a local branch, "origin/main" for a remote-tracking one.
   */
  @NotNull
  String getName();

  @NotNull
  String getFullName();

  boolean isLocal();

  boolean isRemote(boolean includeServerRefs);
}
