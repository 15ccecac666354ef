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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scans the submodule nodes of a graph: JGit's submodule status tells each one's change, which
 * withInfo puts into the node's edge.
 */
class ScanHandler {
  private final BiFunction<ModelEdge, NodeChange, ModelEdge> withInfo;
  private final Predicate<ModelNode> skip;

  ScanHandler(@NotNull BiFunction<ModelEdge, NodeChange, ModelEdge> withInfo, @NotNull Predicate<ModelNode> skip) {
    this.withInfo = withInfo;
    this.skip = skip;
  }

  /**
   * Scans the submodule nodes of plan below root that the graph's flags mark FULL, except those
   * skipped, unless options ignores all submodules; then tells the listener.
   */
  void start(@NotNull PathResolver root, @NotNull ModelGraph graph, @NotNull IgnoreSubmoduleMode options,
      @NotNull ScanSession session, @NotNull ScanPlan plan, @Nullable RefreshListener listener,
      @Nullable Set untracked, @NotNull ScanRanges ranges) throws ScanException {
    SubmoduleStatusCommand command = Git.wrap(session.getRepository()).submoduleStatus();
    boolean found = false;
    for (PathResolver path : (Set<PathResolver>)plan.getNodePaths()) {
      ModelNode node = graph.getNode(path);
      if (graph.getFlags().get(path) == ScanLevel.FULL && path.isBelow(root) && node != null
            && graph.getEdge(path) != null && !skip.test(node)) {
        command.addPath(path.getPath());
        found = true;
      }
    }
    if (found && options != IgnoreSubmoduleMode.ALL) {
      try {
        for (SubmoduleStatus status : command.call().values()) {
          ModelEdge edge = graph.getEdge(PathResolver.of(status.getPath()));
          ModelEdge scanned = withInfo.apply(edge, changeOf(edge, status.getType()));
          graph.add(scanned);
          scanned.getTree().sink(scanned);
        }
      }
      catch (GitAPIException e) {
        throw new ScanException(e);
      }
    }
    if (listener != null) {
      listener.scanned(ranges, untracked);
    }
  }

  private static ChangeType changeOf(ModelEdge edge, SubmoduleStatusType type) {
    if (edge.getStatus() != null && edge.getStatus().getKind() == ChangeKind.ADDED) {
      return ChangeType.ADDED;
    }
    return type == SubmoduleStatusType.INITIALIZED ? ChangeType.TRACKED
      : type == SubmoduleStatusType.REV_CHECKED_OUT ? ChangeType.MODIFIED : ChangeType.REMOVED;
  }
}
