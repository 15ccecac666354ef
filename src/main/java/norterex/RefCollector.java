package norterex;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefCollector {
  private RefCollector() {
  }

  /**
   * Adds the RefNames of the repository's local branches to branches and of its remote-tracking
   * branches (of remote only, unless null) to remoteBranches.
   */
  public static void collect(@Nullable RemoteName remote, @NotNull List branches, @NotNull List remoteBranches, @NotNull RepoSession session) throws ScanException {
    try {
      // Only refs/heads/ and refs/remotes/ are read, so tags and other refs reach neither list.
      for (Ref ref : session.repository.getRefDatabase().getRefsByPrefix(Constants.R_HEADS, Constants.R_REMOTES)) {
        RefName name = RefName.parse(ref.getName());
        // Local branches are added whatever remote is given.
        if (name.isLocal()) {
          branches.add(name);
        }
        else if (remote == null || remote.equals(name.getRemoteName())) {
          remoteBranches.add(name);
        }
      }
    }
    catch (IOException e) {
      // The scan stops; names added before the failure stay in the lists.
      throw new ScanException(e);
    }
  }
}
