package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The nodes and edges of a working tree model by path, traversed along the directory tree.
 */
class ModelGraph {
  private final GraphOptions options;
  private final Map<PathResolver, ModelNode> nodes = new HashMap<>();
  private final Map<PathResolver, ModelEdge> edges = new HashMap<>();
  private PathResolver root = PathResolver.ROOT;
  private ScanFlags flags;

  private ModelGraph(@NotNull GraphOptions options) {
    this.options = options;
  }

  @NotNull
  static ModelGraph create(@NotNull GraphOptions options) {
    return new ModelGraph(options);
  }

  @NotNull
  GraphOptions getOptions() {
    return options;
  }

  void setRoot(@NotNull PathResolver root) {
    this.root = root;
  }

  @Nullable
  ModelNode getNode(@NotNull PathResolver path) {
    return nodes.get(path);
  }

  /**
   * The edge that leads to path.
   */
  @Nullable
  ModelEdge getEdge(@NotNull PathResolver path) {
    return edges.get(path);
  }

  /**
   * Adds a node or an edge; it replaces the one of the same kind at the same path.
   */
  void add(@NotNull NodeInfo entry) {
    if (entry instanceof ModelNode) {
      nodes.put(entry.getTo(), (ModelNode)entry);
    }
    else {
      edges.put(entry.getTo(), (ModelEdge)entry);
    }
  }

  void remove(@NotNull ScanRange range) {
    nodes.keySet().removeIf(range::covers);
    edges.keySet().removeIf(range::covers);
  }

  /**
   * Attaches the scan flags of the paths below root, whose nodes handler is to scan.
   */
  void attach(@NotNull PathResolver root, @NotNull ScanFlags flags, @NotNull ScanHandler handler) {
    Check.isTrue(root.isBelow(this.root));
    this.flags = flags;
  }

  @Nullable
  ScanFlags getFlags() {
    return flags;
  }

  /**
   * A copy of the nodes and edges.
   */
  @NotNull
  ModelGraph getSnapshot() {
    ModelGraph copy = new ModelGraph(options);
    copy.root = root;
    copy.nodes.putAll(nodes);
    copy.edges.putAll(edges);
    return copy;
  }

  /**
   * Visits path and every path below it that has a node or edge, or holds one, directory before
   * content, until the visitor says stop.
   */
  void traverse(@NotNull PathResolver path, @NotNull TraverseOrder order, @NotNull Visitor visitor) {
    Map<PathResolver, Set<PathResolver>> children = new HashMap<>();
    Map<PathResolver, List<ModelEdge>> out = new HashMap<>();
    List<PathResolver> paths = new ArrayList<>(nodes.keySet());
    paths.addAll(edges.keySet());
    for (ModelEdge edge : edges.values()) {
      out.computeIfAbsent(edge.getFrom(), p -> new ArrayList<>()).add(edge);
    }
    for (PathResolver p : paths) {
      for (PathResolver q = p; q.isBelow(path) && !q.equals(path); q = q.getParent()) {
        children.computeIfAbsent(q.getParent(), k -> new TreeSet<>(PathOrder.NATURAL)).add(q);
      }
    }
    visit(path, null, children, out, visitor);
  }

  private boolean visit(PathResolver path, PathResolver parent, Map<PathResolver, Set<PathResolver>> children,
      Map<PathResolver, List<ModelEdge>> out, Visitor visitor) {
    ModelEdge edge = edges.get(path);
    List in = edge != null ? Collections.singletonList(edge) : Collections.emptyList();
    if (visitor.visit(path, nodes.get(path), parent, out.getOrDefault(path, Collections.emptyList()), in,
          edge) == VisitResult.stop) {
      return false;
    }
    for (PathResolver child : children.getOrDefault(path, Collections.emptySet())) {
      if (!visit(child, path, children, out, visitor)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Visits a path: its node (if any), the directory holding it, the edges from and to it, and the
   * edge to it (if any).
   */
  interface Visitor {
    VisitResult visit(PathResolver path, ModelNode node, PathResolver parent, List out, List in,
        ModelEdge edge);
  }
}
