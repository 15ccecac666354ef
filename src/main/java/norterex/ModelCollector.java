package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects what a walk finds into a model graph and its root tracker. The graph starts with the
 * tracker's nodes and edges; each range entered drops those it covers (their paths go to
 * untracked, if given), each entry found adds its edge, and a submodule entry its node too, its
 * path going to revisit.
 */
class ModelCollector implements ScanPlan.Visitor {
  private final Set untracked;
  private final RootTracker tree;
  private final ModelGraph graph;
  private final Set revisit;
  private final ScanMonitor monitor;

  /**
   * @param refresher The refresher whose scan this serves.
   */
  ModelCollector(@NotNull ModelRefresher refresher, @Nullable Set untracked, @NotNull RootTracker tree,
      @NotNull ModelGraph graph, @NotNull Set revisit, @NotNull ScanMonitor monitor) {
    this.untracked = untracked;
    this.tree = tree;
    this.graph = graph;
    this.revisit = revisit;
    this.monitor = monitor;
    for (NodeInfo entry : tree.getEntries()) {
      graph.add(entry);
    }
  }

  @Override
  public void enter(@NotNull ScanRange range) throws ScanException {
    if (monitor.isCancelled()) {
      throw new ScanCancelledException();
    }
    Set<PathResolver> removed = tree.remove(range);
    graph.remove(range);
    if (untracked != null) {
      untracked.addAll(removed);
    }
  }

  @NotNull
  @Override
  public VisitResult visit(@NotNull NodeInfo info, @Nullable ChangeState status, @NotNull ScanRelevance relevance) {
    if (info.getKind() == NodeKind.SUBMODULE) {
      graph.add(ModelNode.create(info.getFrom(), info.getTo(), tree, info));
      revisit.add(info.getTo());
    }
    ModelEdge edge = new ModelEdge(info, tree, status, null, relevance);
    graph.add(edge);
    tree.sink(edge);
    return VisitResult.continu;
  }
}
