package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A file or submodule entry, from its directory to its path, with its index side (status), working
 * tree side (relevance) and, for a submodule, its node change.
 */
class ModelEdge extends NodeInfo {
  private final NodeSink tree;
  private final ChangeState status;
  private final NodeChange change;
  private final ScanRelevance relevance;

  ModelEdge(NodeInfo info, NodeSink tree, @Nullable ChangeState status,
      @Nullable NodeChange change, @Nullable ScanRelevance relevance) {
    // Keeps only the position and kind of info; its other fields are not carried over.
    super(info.getFrom(), info.getTo(), info.getKind());
    this.tree = tree;
    this.status = status;
    this.change = change;
    this.relevance = relevance;
  }

  /**
   * A copy with another change and everything else the same; null clears the change.
   */
  static ModelEdge withInfo(ModelEdge edge, @Nullable NodeChange info) {
    return new ModelEdge(edge, edge.tree, edge.status, info, edge.relevance);
  }

  NodeSink getTree() {
    return tree;
  }

  @Nullable
  ChangeState getStatus() {
    return status;
  }

  @Nullable
  NodeChange getChange() {
    return change;
  }

  @Nullable
  ScanRelevance getRelevance() {
    return relevance;
  }
}
