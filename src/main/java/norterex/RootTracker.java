package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The work tree of the models that scans of one repository build on each other: the snapshot they
 * describe and the nodes and edges found so far, which a scan of part of the tree keeps elsewhere.
 */
class RootTracker implements NodeSink {
  private final Map<PathResolver, NodeInfo> nodes = new HashMap<>();
  private final Map<PathResolver, NodeInfo> edges = new HashMap<>();
  private volatile RepoSnapshot root;

  RootTracker(@Nullable RepoSnapshot root) {
    this.root = root;
  }

  @Nullable
  RepoSnapshot getRoot() {
    return root;
  }

  void setRoot(@NotNull RepoSnapshot root) {
    this.root = root;
  }

  @Override
  public synchronized void sink(@NotNull NodeInfo entry) {
    (entry instanceof ModelNode ? nodes : edges).put(entry.getTo(), entry);
  }

  @NotNull
  synchronized List<NodeInfo> getEntries() {
    List<NodeInfo> list = new ArrayList<>(nodes.values());
    list.addAll(edges.values());
    return list;
  }

  /**
   * Drops the nodes and edges in range and returns their paths.
   */
  @NotNull
  synchronized Set<PathResolver> remove(@NotNull ScanRange range) {
    Set<PathResolver> removed = new HashSet<>();
    for (Map<PathResolver, NodeInfo> map : List.of(nodes, edges)) {
      for (PathResolver path : new ArrayList<>(map.keySet())) {
        if (range.covers(path)) {
          map.remove(path);
          removed.add(path);
        }
      }
    }
    return removed;
  }
}
