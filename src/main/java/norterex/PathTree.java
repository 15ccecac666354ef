package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;

/**
 * The paths of scan ranges that a repository holds: in its HEAD, index or working tree.
 */
class PathTree {
  private final Set<PathResolver> paths = new HashSet<>();

  @NotNull
  static PathTree of(@NotNull Collection scans, @NotNull ScanSession session, @NotNull DirCache index)
      throws ScanException {
    PathTree tree = new PathTree();
    Repository repo = session.getRepository();
    try (RevWalk walk = new RevWalk(repo)) {
      ObjectId head = repo.resolve(Constants.HEAD);
      RevTree headTree = head != null ? walk.parseCommit(head).getTree() : null;
      for (ScanRange range : (Collection<ScanRange>)scans) {
        String p = range.path().getPath();
        boolean found = p.isEmpty() || index.findEntry(p) >= 0 || index.getEntriesWithin(p).length > 0
          || Files.exists(session.getPath().resolve(p), LinkOption.NOFOLLOW_LINKS);
        if (!found && headTree != null) {
          try (TreeWalk inHead = TreeWalk.forPath(repo, p, headTree)) {
            found = inHead != null;
          }
        }
        if (found) {
          tree.paths.add(range.path());
        }
      }
    }
    catch (IOException e) {
      throw new ScanException(e);
    }
    return tree;
  }

  boolean contains(@NotNull PathResolver path) {
    return paths.contains(path);
  }
}
