/*
 * Holds every value of a scan's result in final fields set by one constructor, with getters that
 * only read them. Static helpers decide whether the model has changes and summarise its counts.
 * Getters that need the root go through the root tracker and give null when it has no root.
 */
package norterex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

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

  RepoModel(Repository repository, RepoLocation location, RootTracker tree, ModelStatus status, Map nodes,
      Collection edges, int changeCount, int stagedCount, int dirtySubmoduleCount, RefreshLevel level,
      Map states, boolean conflicted, boolean dirty, RefreshLevel refreshLevel, Callback callback,
      ScanScope ranges, ScanException error, ModelGraph graph) {
    // Maps and collections are stored as given, with no copy made here, so later changes to them
    // show through the model.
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
  static boolean hasChanges(RepoModel model) {
    // Only the two status levels decide: a working-tree or staged level other than NONE counts as
    // a change, and the counts are not looked at.
    return model.status.getWorkTreeLevel() != Level.NONE || model.status.getStagedLevel() != Level.NONE;
  }

  static String describe(RepoModel model) {
    // For example, 40 nodes, 55 edges, 3 changes, 1 staged and no dirty submodules give "40 nodes,
    // 55 edges, 3 changed, 1 staged, 0 dirty submodules".
    return model.nodes.size() + " nodes, " + model.edges.size() + " edges, " + model.changeCount
      + " changed, " + model.stagedCount + " staged, " + model.dirtySubmoduleCount + " dirty submodules";
  }

  /**
   * The head commit of the snapshot the model describes.
   */
  String getCommitId() {
    // With no root snapshot there is no head to report, so the result is null.
    RepoSnapshot root = tree.getRoot();
    return root != null ? root.getHead() : null;
  }

  Path getRootDirectory() {
    RepoSnapshot root = tree.getRoot();
    return root != null ? root.getPath() : null;
  }

  /**
   * The paths of the submodules.
   */
  Set getPaths() {
    // The key set is a view of the states map, not a copy.
    return states.keySet();
  }

  /**
   * The state of the submodule at path, or null if it is none or could not be read.
   */
  @Nullable
  SubmoduleState getSubmoduleState(PathResolver path) {
    // The raw map value is cast, so a value that is not a SubmoduleState throws ClassCastException
    // here; a missing key gives null.
    return (SubmoduleState)states.get(path);
  }

  Repository getRepository() {
    return repository;
  }

  RepoLocation getLocation() {
    return location;
  }

  RootTracker getTree() {
    return tree;
  }

  Map getNodes() {
    return nodes;
  }

  Collection getEdges() {
    return edges;
  }

  int getChangeCount() {
    return changeCount;
  }

  int getStagedCount() {
    return stagedCount;
  }

  RefreshLevel getLevel() {
    return level;
  }

  Map getStates() {
    return states;
  }

  boolean isConflicted() {
    return conflicted;
  }

  boolean isDirty() {
    return dirty;
  }

  RefreshLevel getRefreshLevel() {
    return refreshLevel;
  }

  Callback getCallback() {
    return callback;
  }

  ScanScope getRanges() {
    return ranges;
  }

  ScanException getError() {
    return error;
  }

  GraphOptions getGraphOptions() {
    // Delegates to the graph, so a model built with a null graph throws NullPointerException here.
    return graph.getOptions();
  }
}
