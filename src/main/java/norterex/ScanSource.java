package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;

/**
 * Reads the root snapshot of a repository: its directory and head commit.
 */
interface ScanSource {
  /** Reads HEAD through JGit. */
  ScanSource HEAD = (dir, session) -> {
    try {
      ObjectId head = session.getRepository().resolve(Constants.HEAD);
      // A HEAD that resolves to nothing, as in a repository without commits, gives a snapshot with
      // a null commit name.
      return new RepoSnapshot(dir, head != null ? head.name() : null);
    }
    catch (IOException e) {
      throw new ScanException(e);
    }
  };

  RepoSnapshot scanRoot(Path dir, ScanSession session) throws ScanException;
}
