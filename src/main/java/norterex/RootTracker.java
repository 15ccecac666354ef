package norterex;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The work tree that a repository's models share: their snapshot and the nodes and edges found so
 * far, which a scan of part of the tree keeps for the rest.
 */
class RootTracker implements NodeSink {
  private final ModelGraph entries = ModelGraph.create(GraphOptions.create());
  /**
   * Volatile, so a root set on one thread is seen by readers without locking.
   */
  private volatile RepoSnapshot root;

  RootTracker(@Nullable RepoSnapshot root) {
    this.root = root;
  }

  @Nullable
  RepoSnapshot getRoot() {
    return root;
  }

  void setRoot(RepoSnapshot root) {
    this.root = root;
  }

  @Override
  public synchronized void sink(NodeInfo entry) {
    entries.add(entry);
  }

  synchronized ModelGraph getEntries() {
    return entries.getSnapshot();
  }

  synchronized Set<PathResolver> remove(ScanRange range) {
    return entries.remove(range);
  }
}
