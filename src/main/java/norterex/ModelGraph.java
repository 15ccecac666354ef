package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/**
 * The nodes and edges of a working tree model by path.
 */
class ModelGraph {
  private final GraphOptions options;
  private final Map<PathResolver, ModelNode> nodes = new HashMap<>();
  private final Map<PathResolver, ModelEdge> edges = new HashMap<>();
  private PathResolver root = PathResolver.ROOT;
  private ScanFlags flags;

  private ModelGraph(GraphOptions options) {
    this.options = options;
  }

  static ModelGraph create(GraphOptions options) {
    return new ModelGraph(options);
  }

  GraphOptions getOptions() {
    return options;
  }

  void setRoot(PathResolver root) {
    this.root = root;
  }

  @Nullable
  ModelNode getNode(PathResolver path) {
    return nodes.get(path);
  }

  /**
   * The edge to path.
   */
  @Nullable
  ModelEdge getEdge(PathResolver path) {
    return edges.get(path);
  }

  /**
   * Adds a node or edge in place of the one of its kind at its path.
   */
  void add(NodeInfo entry) {
    if (entry instanceof ModelNode) {
      // Nodes and edges are kept apart, so one path can have a node and an edge at once.
      nodes.put(entry.getTo(), (ModelNode)entry);
    }
    else {
      edges.put(entry.getTo(), (ModelEdge)entry);
    }
  }

  void addAll(ModelGraph other) {
    nodes.putAll(other.nodes);
    edges.putAll(other.edges);
  }

  /**
   * Drops the nodes and edges in range and returns their paths.
   */
  Set<PathResolver> remove(ScanRange range) {
    Set<PathResolver> removed = new HashSet<>();
    for (Map<PathResolver, ?> map : List.of(nodes, edges)) {
      // Paths are collected before removal; a path in both maps is reported once.
      map.keySet().stream().filter(range::covers).forEach(removed::add);
      map.keySet().removeIf(range::covers);
    }
    return removed;
  }

  /**
   * Attaches the scan flags of the paths below root, whose nodes handler scans.
   */
  void attach(PathResolver root, ScanFlags flags, ScanHandler handler) {
    // root must lie below the graph's root, or the check fails.
    Check.isTrue(root.isBelow(this.root));
    this.flags = flags;
  }

  ScanFlags getFlags() {
    return flags;
  }

  /**
   * A copy of the nodes and edges.
   */
  ModelGraph getSnapshot() {
    // A shallow copy with new maps that share the same node and edge objects.
    ModelGraph copy = new ModelGraph(options);
    copy.addAll(this);
    return copy;
  }

  /**
   * Visits path and the paths below it that have or hold a node or edge, in path order, until the
   * visitor says stop.
   */
  void traverse(PathResolver path, TraverseOrder order, Visitor visitor) {
    Set<PathResolver> paths = new TreeSet<>(PathOrder.NATURAL);
    paths.add(path);
    // Edges grouped by the path they start from, giving each visited path its out list.
    Map<PathResolver, List<ModelEdge>> out = new HashMap<>();
    for (ModelEdge edge : edges.values()) {
      out.computeIfAbsent(edge.getFrom(), p -> new ArrayList<>()).add(edge);
    }
    List<PathResolver> known = new ArrayList<>(nodes.keySet());
    known.addAll(edges.keySet());
    for (PathResolver p : known) {
      // Adds the ancestors up to path, so directories that only hold entries are visited too.
      for (PathResolver q = p; q != null && q.isBelow(path); q = q.getParent()) {
        paths.add(q);
      }
    }
    // PathOrder.NATURAL decides the visit order, and stop ends the walk at once.
    for (PathResolver p : paths) {
      ModelEdge edge = edges.get(p);
      // in holds at most one edge, since the graph keeps one edge per path.
      if (visitor.visit(p, nodes.get(p), p.getParent(), out.getOrDefault(p, Collections.emptyList()),
            edge != null ? List.of(edge) : Collections.emptyList(), edge) == VisitResult.stop) {
        return;
      }
    }
  }

  /**
   * Visits a path, its node, its directory, the edges from and to it and the edge to it.
   */
  interface Visitor {
    VisitResult visit(PathResolver path, ModelNode node, PathResolver parent, List out, List in, ModelEdge edge);
  }
}
