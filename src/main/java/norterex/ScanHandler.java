/*
 * Builds a submodule status query for submodule paths from the scan plan, then feeds each
 * submodule's resulting change through withInfo into the model graph and the edge's tree. The
 * graph's flags, nodes and edges pick the paths; skip and the ignore mode can drop them. The
 * listener is told last.
 */
package norterex;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.SubmoduleStatusCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.submodule.SubmoduleStatus;
import org.eclipse.jgit.submodule.SubmoduleStatusType;
import org.eclipse.jgit.submodule.SubmoduleWalk.IgnoreSubmoduleMode;
import org.jetbrains.annotations.Nullable;

/**
 * Scans submodule nodes: JGit's submodule status gives each one's change, which withInfo puts into
 * the node's edge.
 */
class ScanHandler {
  private final BiFunction<ModelEdge, NodeChange, ModelEdge> withInfo;
  private final Predicate<ModelNode> skip;

  ScanHandler(BiFunction<ModelEdge, NodeChange, ModelEdge> withInfo, Predicate<ModelNode> skip) {
    this.withInfo = withInfo;
    this.skip = skip;
  }

  /**
   * Scans the submodule nodes of plan below root that the graph flags FULL and skip leaves, unless
   * options ignores all; then tells the listener.
   */
  void start(PathResolver root, ModelGraph graph, IgnoreSubmoduleMode options,
      ScanSession session, ScanPlan plan, @Nullable RefreshListener listener,
      @Nullable Set untracked, ScanRanges ranges) throws ScanException {
    SubmoduleStatusCommand command = Git.wrap(session.getRepository()).submoduleStatus();
    boolean found = false;
    // A path joins the query only if the graph flags it FULL, it lies below root, it has both a
    // node and an edge, and skip rejects the node.
    for (PathResolver path : (Set<PathResolver>)plan.getNodePaths()) {
      ModelNode node = graph.getNode(path);
      if (graph.getFlags().get(path) == ScanLevel.FULL && path.isBelow(root) && node != null
            && graph.getEdge(path) != null && !skip.test(node)) {
        command.addPath(path.getPath());
        found = true;
      }
    }
    try {
      // With no path added or with IgnoreSubmoduleMode.ALL, the loop runs over an empty set and no
      // status command is executed.
      for (SubmoduleStatus status : found && options != IgnoreSubmoduleMode.ALL ? command.call().values()
            : Set.<SubmoduleStatus>of()) {
        ModelEdge edge = graph.getEdge(PathResolver.of(status.getPath()));
        SubmoduleStatusType type = status.getType();
        // An edge already ADDED that reports INITIALIZED stays ADDED; otherwise INITIALIZED gives
        // TRACKED, UNINITIALIZED gives null, and any other status type gives REMOVED.
        ModelEdge scanned = withInfo.apply(edge, edge.getStatus() == ChangeKind.ADDED && type == SubmoduleStatusType.INITIALIZED ? ChangeType.ADDED
          : type == SubmoduleStatusType.INITIALIZED ? ChangeType.TRACKED
          : type == SubmoduleStatusType.UNINITIALIZED ? null : ChangeType.REMOVED);
        graph.add(scanned);
        scanned.getTree().sink(scanned);
      }
    }
    catch (GitAPIException e) {
      throw new ScanException(e);
    }
    // The listener is notified even when no submodule was scanned.
    if (listener != null) {
      listener.scanned(ranges, untracked);
    }
  }
}
