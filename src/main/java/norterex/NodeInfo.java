package norterex;

/**
 * What a scan found at a path (to), reached from the directory that holds it (from).
 */
class NodeInfo {
  private final PathResolver from;
  private final PathResolver to;
  private final NodeKind kind;

  /**
   * All three values are kept as given, and none is checked for null.
   */
  NodeInfo(PathResolver from, PathResolver to, NodeKind kind) {
    this.from = from;
    this.to = to;
    this.kind = kind;
  }

  PathResolver getFrom() {
    return from;
  }

  PathResolver getTo() {
    return to;
  }

  NodeKind getKind() {
    return kind;
  }
}
