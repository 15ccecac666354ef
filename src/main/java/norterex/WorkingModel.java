package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable builder for a RepoModel: collects nodes, edges and submodule states, keeps change
 * counters up to date while edges are added, and produces an immutable model through build().
 */
class WorkingModel
{
  /**
   * Creates a new, empty working model.
   *
   * @param tree The model's work tree.
   * @param repo The model's repository.
   * @param repoLoc The model's repository location.
   * @param callback The model's callback.
   * @param scanRanges The scan scope of the model.
   * @param baseModel The model whose graph options are reused or <code>null</code>.
   */
  public static WorkingModel create(@NotNull RootTracker tree, @Nullable Repository repo,
      @NotNull RepoLocation repoLoc, @Nullable Callback callback, @NotNull ScanScope scanRanges, @Nullable RepoModel baseModel)
  {
    // A fresh model starts with no nodes, edges, states or error and with zero counters; only the
    // graph options can carry over from the base model.
    return new WorkingModel(repo, repoLoc, tree, new HashMap<>(), new ArrayList<>(),
      0, 0, false, false, new HashMap<>(), callback, scanRanges, null,
      /* reuse the base model's graph options if available */
      baseModel != null
        ? baseModel.getGraphOptions()
        : GraphOptions.create());
  }

  /**
   * Creates a new working model based on the specified model.
   */
  public static WorkingModel copyOf(@NotNull RepoModel model)
  {
    // The states map is copied so putState on this builder cannot alter the source model, while
    // nodes and edges are passed as the model returns them.
    return new WorkingModel(model.getRepository(), model.getLocation(), model.getTree(),
      model.getNodes(), model.getEdges(), model.getChangeCount(), model.getStagedCount(),
      model.isConflicted(), model.isDirty(), new HashMap<>(model.getStates()), model.getCallback(),
      model.getRanges(), model.getError(), model.getGraphOptions());
  }


  private WorkingModel(@Nullable Repository repo, @NotNull RepoLocation loc, @NotNull RootTracker tree,
      @NotNull Map nodes, @NotNull Collection edges, int changeCount, int stagedCount,
      boolean conflicted, boolean dirty, Map states, @Nullable Callback cb, ScanScope ranges,
      @Nullable ScanException error, @NotNull GraphOptions graphOptions)
  {
    this.repository = repo;
    this.location = loc;
    this.tree = tree;
    this.nodes = nodes;
    this.edges = edges;
    this.changeCount = changeCount;
    this.stagedCount = stagedCount;
    this.conflicted = conflicted;
    this.dirty = dirty;
    this.states = states;
    this.callback = cb;
    this.ranges = ranges;
    this.error = error;
    // The graph is always newly created from the options, so a copy starts with an empty graph
    // even when the source model had one.
    this.graph = ModelGraph.create(graphOptions);
  }

  /**
   * Checks if the model has submodule information.
   *
   * @return <code>true</code> if the model has submodule information.
   * Otherwise <code>false</code>.
   */
  public boolean hasStates()
  {
    return this.states.size() > 0;
  }

  /**
   * Adds the specified edge to the working model.
   */
  public void addEdge(@NotNull ModelEdge edge)
  {
    // Edges must belong to the same root tracker as this model; an edge from another tree fails
    // the check before any counter changes.
    Check.isTrue(edge.getTree() == this.tree);
    this.edges.add(edge);
    updateCounts(edge.getChange(), edge.getStatus(), edge.getRelevance());
  }

  /**
   * Adds the specified node to the working model. An existing node for the
   * same path is replaced.
   */
  public void addNode(@NotNull ModelNode node)
  {
    Check.isTrue(node.getTree() == this.tree);
    // Nodes are keyed by path, so adding a second node for the same path replaces the first.
    this.nodes.put(node.getPath(), node);
  }

  /**
   * Adds submodule repository information to the model.
   *
   * @param path The path of the submodule.
   * @param state The submodule state or <code>null</code> if the repository information could not be retrieved.
   */
  public void putState(PathResolver path, @Nullable SubmoduleState state)
  {
    // A null state is stored as a real entry, so hasStates() counts it even though build() treats
    // it as not dirty.
    this.states.put(path, state);
  }

  /**
   * Builds the model.
   */
  public RepoModel build(@NotNull RefreshLevel level, @NotNull RefreshLevel refreshLevel)
  {
    // working tree level
    Level wtLevel;
    // Any counted change makes the working tree level FULL; dirty submodules alone only give
    // PARTIAL.
    if (this.changeCount > 0)
      wtLevel = Level.FULL;
    else
    {
      boolean dirty = false;
      // Null states mean the submodule could not be read and never count as dirty.
      for (SubmoduleState state : (Collection<SubmoduleState>)this.states.values())
      {
        dirty |= (state != null && state.isDirty());
      }

      wtLevel = (dirty ? Level.PARTIAL : Level.NONE);
    }

    // staged level
    Level stagedLevel = this.stagedCount > 0
      ? Level.FULL
      : Level.NONE;
    ModelStatus status = new ModelStatus(this.location, this.tree, wtLevel, stagedLevel);

    // initialize dirty submodule count
    int dirtySubmoduleCount = 0;
    for (SubmoduleState state : (Collection<SubmoduleState>)this.states.values())
    {
      if (state != null && state.isDirty())
        dirtySubmoduleCount++;
    }

    // The graph goes into the model as a snapshot, so later changes to this builder's graph are
    // not part of the built model.
    return new RepoModel(this.repository, this.location, this.tree, status, this.nodes, this.edges,
      this.changeCount, this.stagedCount, dirtySubmoduleCount, level, this.states, this.conflicted,
      this.dirty, refreshLevel, this.callback, this.ranges, this.error, this.graph.getSnapshot());
  }

  /**
   * Sets the dirty flag.
   */
  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

  /**
   * Returns the model's graph.
   */
  @NotNull
  public ModelGraph getGraph()
  {
    return this.graph;
  }

  //--------------------------------------------------------------------------

  private void updateCounts(@Nullable NodeChange nodeChange, @Nullable ChangeState status,
      @Nullable ScanRelevance relevance)
  {
    // A null status gives a null kind, which is not CLEAN and so can still be counted as changed.
    ChangeKind changeKind = status != null
      ? status.getKind()
      : null;
    // Every edge with a status other than UNTRACKED counts as staged, including CLEAN and
    // CONFLICT.
    boolean staged = (status != null && status.getKind() != ChangeKind.UNTRACKED);
    // An edge counts as changed only when it is not CLEAN and isRelevant() returns false.
    boolean changed = (changeKind != ChangeKind.CLEAN) &&
      !isRelevant((nodeChange != null ? nodeChange.getKind() : null), relevance);
    if (changed)
      this.changeCount++;

    if (staged)
      this.stagedCount++;

    // Once set, conflicted stays true for the rest of this builder.
    this.conflicted |= (status != null && status.getKind() == ChangeKind.CONFLICT);
  }

  /**
   * The node change type takes precedence over the scan relevance; when both are null the call
   * throws, so each edge needs at least one of them.
   */
  private static boolean isRelevant(@Nullable ChangeType changeType, @Nullable ScanRelevance relevance)
  {
    if (changeType != null)
      return (ChangeType.isTracked(changeType)
        || changeType == ChangeType.MODIFIED
        || changeType == ChangeType.ADDED);

    else if (relevance != null)
      return ScanRelevance.check(relevance, true);

    throw new UnsupportedOperationFailure();
  }

  //--------------------------------------------------------------------------

  private final Repository repository;
  private final Map nodes;
  private final Collection edges;
  private final Map states;
  private final Callback callback;
  private final ScanScope ranges;
  private final RepoLocation location;
  private final RootTracker tree;
  private final ScanException error;

  private final ModelGraph graph;

  private int changeCount;
  private int stagedCount;
  private boolean conflicted;
  private boolean dirty;
}
