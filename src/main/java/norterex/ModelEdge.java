package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file or submodule entry of a working tree model, from its directory to its path, with its
 * index side (status), working tree side (relevance) and, for a submodule, its node change.
 */
class ModelEdge extends NodeInfo {
  private final NodeSink tree;
  private final ChangeState status;
  private final NodeChange change;
  private final ScanRelevance relevance;

  ModelEdge(@NotNull NodeInfo info, @NotNull NodeSink tree, @Nullable ChangeState status,
      @Nullable NodeChange change, @Nullable ScanRelevance relevance) {
    super(info.getFrom(), info.getTo(), info.getKind());
    this.tree = tree;
    this.status = status;
    this.change = change;
    this.relevance = relevance;
  }

  /**
   * The edge with the node change that the scan of its target node found.
   */
  @NotNull
  static ModelEdge withInfo(@NotNull ModelEdge edge, @Nullable NodeChange info) {
    return new ModelEdge(edge, edge.tree, edge.status, info, edge.relevance);
  }

  @NotNull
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

  @Override
  public String toString() {
    return getTo() + " " + status + "/" + relevance + (change != null ? "/" + change : "");
  }
}
