package norterex;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The full name of a ref: a local branch (refs/heads/), a remote-tracking branch
 * (refs/remotes/REMOTE/), a tag, or a server ref (another namespace under refs/, such as
 * refs/pull/1/head).
 */
public final class RefName implements BranchName {
  /**
   * Every local branch, for refspecs that push all of them.
   */
  public static final RefName WILDCARD = ofBranch("*");

  private final String fullName;

  private RefName(@NotNull String fullName) {
    this.fullName = fullName;
  }

  @NotNull
  public static RefName parse(@NotNull String fullName) {
    // No check: any string is taken as the full name.
    return new RefName(fullName);
  }

  @NotNull
  public static RefName ofBranch(@NotNull String branchName) {
    // ofBranch("main") gives refs/heads/main.
    return new RefName(Constants.R_HEADS + branchName);
  }

  @NotNull
  public static RefName remoteBranch(@NotNull String remoteName, @NotNull String branchName) {
    return new RefName(Constants.R_REMOTES + remoteName + "/" + branchName);
  }

  @Override
  @NotNull
  public String getFullName() {
    return fullName;
  }

  /**
   * The full name, as the id of the ref.
   */
  @NotNull
  public String getId() {
    return fullName;
  }

  /**
   * This remote-tracking branch, or null for another ref.
   */
  @Nullable
  public BranchName toBranch() {
    return isRemote() ? this : null;
  }

  @Override
  @NotNull
  public String getName() {
    return getShortName();
  }

  @NotNull
  public String getShortName() {
    // JGit strips refs/heads/, refs/tags/ or refs/remotes/: refs/remotes/origin/main gives
    // origin/main.
    return Repository.shortenRefName(fullName);
  }

  /**
   * The branch without its remote: "main" for both refs/heads/main and refs/remotes/origin/main.
   */
  @Override
  @NotNull
  public String getBranchName() {
    if (!isRemote()) {
      return getShortName();
    }
    // Everything after the remote, so slashes in the branch stay: refs/remotes/origin/feature/x
    // gives feature/x.
    String rest = fullName.substring(Constants.R_REMOTES.length());
    // Without a slash indexOf gives -1, and the whole rest is returned.
    return rest.substring(rest.indexOf('/') + 1);
  }

  /**
   * The remote of a remote-tracking branch (the first name after refs/remotes/), else null.
   */
  @Override
  @Nullable
  public RemoteName getRemoteName() {
    return isRemote() ? new RemoteName(remotePart()) : null;
  }

  /**
   * The filter of the remote that a remote-tracking branch names, else null.
   */
  @Nullable
  public RefFilter getPattern() {
    return isRemote() ? new RefFilter(remotePart()) : null;
  }

  @Override
  public boolean isLocal() {
    return fullName.startsWith(Constants.R_HEADS);
  }

  public boolean isRemote() {
    return isRemote(false);
  }

  @Override
  public boolean isRemote(boolean includeServerRefs) {
    // Server refs count only when includeServerRefs is true.
    return fullName.startsWith(Constants.R_REMOTES) || includeServerRefs && isServerRef();
  }

  public boolean isBranch() {
    return isLocal() || isRemote();
  }

  public boolean isServerRef() {
    // Anything else under refs/, so refs/stash and refs/notes/commits count as server refs too.
    return fullName.startsWith(Constants.R_REFS) && !isBranch() && !fullName.startsWith(Constants.R_TAGS);
  }

  private String remotePart() {
    String rest = fullName.substring(Constants.R_REMOTES.length());
    int slash = rest.indexOf('/');
    // Without a slash the whole rest is the remote: refs/remotes/origin gives origin.
    return slash < 0 ? rest : rest.substring(0, slash);
  }

  /**
   * Equality and hash go by the full name alone.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof RefName && fullName.equals(((RefName)o).fullName);
  }

  @Override
  public int hashCode() {
    return fullName.hashCode();
  }

  @Override
  public String toString() {
    return fullName;
  }
}
