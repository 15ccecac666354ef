/*
 * From the given scan ranges, keeps the paths the repository holds in its index, working tree or
 * HEAD commit. contains then answers whether a path is among them. An I/O failure during the
 * checks becomes a ScanException.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.Repository;

/**
 * The paths of scan ranges that a repository holds: in its HEAD, index or working tree.
 */
class PathTree {
  private final Set<PathResolver> paths = new HashSet<>();

  static PathTree of(Collection scans, ScanSession session, DirCache index) throws ScanException {
    PathTree tree = new PathTree();
    Repository repo = session.getRepository();
    try {
      for (ScanRange range : (Collection<ScanRange>)scans) {
        String p = range.path().getPath();
        // The root always counts. Otherwise a path counts if it is an index entry, has index
        // entries below it, exists on disk without following links, or resolves as HEAD:path; the
        // first match ends the checks.
        if (p.isEmpty() || index.findEntry(p) >= 0 || index.getEntriesWithin(p).length > 0
              || Files.exists(session.getPath().resolve(p), LinkOption.NOFOLLOW_LINKS)
              || repo.resolve("HEAD:" + p) != null) {
          tree.paths.add(range.path());
        }
      }
    }
    catch (IOException e) {
      throw new ScanException(e);
    }
    return tree;
  }

  boolean contains(PathResolver path) {
    return paths.contains(path);
  }
}
