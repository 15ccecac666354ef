package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the index of repositories through JGit and keeps each until it changes on disk.
 */
class TreeSource {
  private final Map<Path, DirCache> indexes = new ConcurrentHashMap<>();

  @NotNull
  DirCache getIndex(@NotNull ScanSession session) throws ScanException {
    try {
      DirCache index = indexes.get(session.getPath());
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

  /**
   * The submodule paths: the gitlink entries of index.
   */
  @NotNull
  static Set<PathResolver> getSubmodules(@NotNull DirCache index) {
    Set<PathResolver> paths = new TreeSet<>(PathOrder.NATURAL);
    for (int i = 0; i < index.getEntryCount(); i++) {
      DirCacheEntry entry = index.getEntry(i);
      if (entry.getFileMode() == FileMode.GITLINK) {
        paths.add(PathResolver.of(entry.getPathString()));
      }
    }
    return paths;
  }

  /**
   * Drops the index kept for the repository at dir.
   */
  void forget(@NotNull Path dir) {
    indexes.remove(dir);
  }
}
