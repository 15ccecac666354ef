package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jgit.dircache.DirCache;

/**
 * Reads the index of repositories through JGit and keeps each until it changes on disk.
 */
class TreeSource {
  private final Map<Path, DirCache> indexes = new ConcurrentHashMap<>();

  DirCache getIndex(ScanSession session) throws ScanException {
    try {
      DirCache index = indexes.get(session.getPath());
      // Reread when none is cached yet or the index file changed since the cached read.
      if (index == null || index.isOutdated()) {
        index = session.getRepository().readDirCache();
        indexes.put(session.getPath(), index);
      }
      return index;
    }
    catch (IOException e) {
      throw new ScanException(e);
    }
  }

  void forget(Path dir) {
    indexes.remove(dir);
  }
}
