package norterex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The working tree model of a repository as a scan built it; WorkingModel makes changed copies.
 */
final class RepoModel {
  private final Repository repository;
  private final RepoLocation location;
  private final RootTracker tree;
  private final ModelStatus status;
  private final Map nodes;
  private final Collection edges;
  private final int changeCount;
  private final int stagedCount;
  private final int dirtySubmoduleCount;
  private final RefreshLevel level;
  private final Map states;
  private final boolean conflicted;
  private final boolean dirty;
  private final RefreshLevel refreshLevel;
  private final Callback callback;
  private final ScanScope ranges;
  private final ScanException error;
  private final ModelGraph graph;

  RepoModel(@Nullable Repository repository, @NotNull RepoLocation location, @NotNull RootTracker tree,
      @NotNull ModelStatus status, @NotNull Map nodes, @NotNull Collection edges, int changeCount,
      int stagedCount, int dirtySubmoduleCount, @NotNull RefreshLevel level, @NotNull Map states,
      boolean conflicted, boolean dirty, @NotNull RefreshLevel refreshLevel, @Nullable Callback callback,
      @NotNull ScanScope ranges, @Nullable ScanException error, @NotNull ModelGraph graph) {
    this.repository = repository;
    this.location = location;
    this.tree = tree;
    this.status = status;
    this.nodes = nodes;
    this.edges = edges;
    this.changeCount = changeCount;
    this.stagedCount = stagedCount;
    this.dirtySubmoduleCount = dirtySubmoduleCount;
    this.level = level;
    this.states = states;
    this.conflicted = conflicted;
    this.dirty = dirty;
    this.refreshLevel = refreshLevel;
    this.callback = callback;
    this.ranges = ranges;
    this.error = error;
    this.graph = graph;
  }

  /**
   * Whether the model's working tree or index has changes or a dirty submodule.
   */
  static boolean isFresh(@NotNull RepoModel model) {
    return model.status.getWorkTreeLevel() != Level.NONE || model.status.getStagedLevel() != Level.NONE;
  }

  @NotNull
  static String describe(@NotNull RepoModel model) {
    return model.nodes.size() + " nodes, " + model.edges.size() + " edges, " + model.changeCount
      + " changed, " + model.stagedCount + " staged, " + model.dirtySubmoduleCount + " dirty submodules";
  }

  /**
   * The head commit of the snapshot the model describes.
   */
  @Nullable
  String getCommitId() {
    RepoSnapshot root = tree.getRoot();
    return root != null ? root.getHead() : null;
  }

  @Nullable
  Path getRootDirectory() {
    RepoSnapshot root = tree.getRoot();
    return root != null ? root.getPath() : null;
  }

  /**
   * The paths of the submodules.
   */
  @NotNull
  Set getPaths() {
    return states.keySet();
  }

  /**
   * The state of the submodule at path, or null if it is none or could not be read.
   */
  @Nullable
  SubmoduleState getSubmoduleState(@NotNull PathResolver path) {
    return (SubmoduleState)states.get(path);
  }

  @Nullable
  Repository getRepository() {
    return repository;
  }

  @NotNull
  RepoLocation getLocation() {
    return location;
  }

  @NotNull
  RootTracker getTree() {
    return tree;
  }

  @NotNull
  ModelStatus getStatus() {
    return status;
  }

  /**
   * The nodes by path.
   */
  @NotNull
  Map getNodes() {
    return nodes;
  }

  @NotNull
  Collection getEdges() {
    return edges;
  }

  int getChangeCount() {
    return changeCount;
  }

  int getStagedCount() {
    return stagedCount;
  }

  int getDirtySubmoduleCount() {
    return dirtySubmoduleCount;
  }

  @NotNull
  RefreshLevel getLevel() {
    return level;
  }

  /**
   * The submodule states by path.
   */
  @NotNull
  Map getStates() {
    return states;
  }

  boolean isConflicted() {
    return conflicted;
  }

  boolean isDirty() {
    return dirty;
  }

  @NotNull
  RefreshLevel getRefreshLevel() {
    return refreshLevel;
  }

  @Nullable
  Callback getCallback() {
    return callback;
  }

  @NotNull
  ScanScope getRanges() {
    return ranges;
  }

  @Nullable
  ScanException getError() {
    return error;
  }

  @NotNull
  GraphOptions getGraphOptions() {
    return graph.getOptions();
  }
}
