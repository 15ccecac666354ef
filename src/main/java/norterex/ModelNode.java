package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A directory, file or submodule path of a working tree model.
 */
class ModelNode extends NodeInfo {
  private final NodeSink tree;

  private ModelNode(PathResolver from, PathResolver to, NodeSink tree, NodeKind kind) {
    super(from, to, kind);
    this.tree = tree;
  }

  /**
   * Creates the node at path to, of the kind info tells, and keeps it in sink.
   */
  @NotNull
  static ModelNode create(@NotNull PathResolver from, @NotNull PathResolver to, @NotNull NodeSink sink,
      @NotNull NodeInfo info) {
    ModelNode node = new ModelNode(from, to, sink, info.getKind());
    sink.sink(node);
    return node;
  }

  @NotNull
  PathResolver getPath() {
    return getTo();
  }

  @NotNull
  NodeSink getTree() {
    return tree;
  }
}
