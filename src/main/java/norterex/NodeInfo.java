package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a scan found at a path (to), reached from the directory that holds it (from).
 */
class NodeInfo {
  private final PathResolver from;
  private final PathResolver to;
  private final NodeKind kind;

  NodeInfo(@NotNull PathResolver from, @NotNull PathResolver to, @NotNull NodeKind kind) {
    this.from = from;
    this.to = to;
    this.kind = kind;
  }

  @NotNull
  PathResolver getFrom() {
    return from;
  }

  @NotNull
  PathResolver getTo() {
    return to;
  }

  @NotNull
  NodeKind getKind() {
    return kind;
  }
}
