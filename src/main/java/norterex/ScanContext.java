package norterex;

import org.eclipse.jgit.dircache.DirCache;

/**
 * What the steps of one scan share.
 */
final class ScanContext {
  private final ScanSession session;
  private final GitServices config;
  private final ObjectCache cache;

  ScanContext(ScanSession session, GitServices config, ObjectCache cache) {
    this.session = session;
    this.config = config;
    this.cache = cache;
  }

  ScanSession getSession() {
    return session;
  }

  GitServices getConfig() {
    return config;
  }

  /**
   * The index; the cache keeps it, so the steps of the scan see the same one.
   */
  DirCache getIndex() throws ScanException {
    // Locking the cache keeps two steps from each reading the index and caching different copies.
    synchronized (cache) {
      DirCache index = (DirCache)cache.get(DirCache.class);
      // Only the first call reads it; later calls get the cached one.
      if (index == null) {
        index = config.getTreeSource().getIndex(session);
        cache.put(DirCache.class, index);
      }
      return index;
    }
  }
}
