package norterex;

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
  static ModelNode create(PathResolver from, PathResolver to, NodeSink sink, NodeInfo info) {
    // The node is kept in sink before it is returned, and sink stays the node's tree for later
    // scans.
    ModelNode node = new ModelNode(from, to, sink, info.getKind());
    sink.sink(node);
    return node;
  }

  /**
   * A node's path is where it sits (to), not the directory it was reached from.
   */
  PathResolver getPath() {
    return getTo();
  }

  NodeSink getTree() {
    return tree;
  }
}
