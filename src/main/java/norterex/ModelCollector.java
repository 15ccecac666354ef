package norterex;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Collects a walk into a graph that starts with the tracker's nodes and edges: a range entered
 * drops those it covers (to untracked, if given); an entry adds its edge, a submodule its node too
 * (to revisit).
 */
class ModelCollector implements ScanPlan.Visitor {
  private final Set untracked;
  private final RootTracker tree;
  private final ModelGraph graph;
  private final Set revisit;
  private final ScanMonitor monitor;

  ModelCollector(ModelRefresher refresher, @Nullable Set untracked, RootTracker tree,
      ModelGraph graph, Set revisit, ScanMonitor monitor) {
    this.untracked = untracked;
    this.tree = tree;
    this.graph = graph;
    this.revisit = revisit;
    this.monitor = monitor;
    // Starts with all of the tracker's entries; enter then drops those of each scanned range.
    graph.addAll(tree.getEntries());
  }

  @Override
  public void enter(ScanRange range) throws ScanException {
    // Cancellation is checked once per range entered, not per entry.
    if (monitor.isCancelled()) {
      throw new ScanCancelledException();
    }
    // Tracker and graph drop the same range, but only the tracker's removed paths go to untracked.
    Set removed = tree.remove(range);
    graph.remove(range);
    if (untracked != null) {
      untracked.addAll(removed);
    }
  }

  @Override
  public VisitResult visit(NodeInfo info, @Nullable ChangeState status, ScanRelevance relevance) {
    if (info.getKind() == NodeKind.SUBMODULE) {
      graph.add(ModelNode.create(info.getFrom(), info.getTo(), tree, info));
      // A submodule gets its node here and is queued for a revisit, and still gets its edge below.
      revisit.add(info.getTo());
    }
    ModelEdge edge = new ModelEdge(info, tree, status, null, relevance);
    graph.add(edge);
    // The tracker receives the same edge object the graph holds.
    tree.sink(edge);
    return VisitResult.continu;
  }
}
