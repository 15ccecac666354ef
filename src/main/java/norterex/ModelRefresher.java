/*
 * Builds and refreshes repository models, including their submodules. refresh opens a read session
 * on the repository root, scans its snapshot, and calls scanRepo to turn a scan plan plus the
 * previous model into a new model. It then records a state for each submodule path, when the
 * submodule flag is on, and pushes each step through the ModelHolderUpdater. updateParents then
 * carries dirty and commit changes up to the enclosing repositories. scanRepo requires an old
 * model that matches the location and head commit it is given, and refresh issues a final
 * "finished" update unless scanning was cancelled.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ModelRefresher
{
  /**
   * The listener may be null; it is only handed on to the scan handler. refreshLevel becomes the
   * level of every model this refresher builds.
   */
  public ModelRefresher(@NotNull Repository repo, @NotNull RepoSource repoSource,
      @NotNull FileSystem fileSystem, @NotNull ObjectStore store, @NotNull GitServices config,
      boolean cached, @NotNull RefreshLevel refreshLevel, @Nullable RefreshListener refreshListener)
  {
    this.repo = repo;
    this.repoSource = repoSource;
    this.fileSystem = fileSystem;
    this.store = store;
    this.config = config;
    this.cached = cached;
    this.refreshLevel = refreshLevel;
    this.listener = refreshListener;
  }

  /**
   * Scans a single repository and builds its model.
   * The old model must match the <code>root</code>.
   */
  @NotNull
  public RepoModel scanRepo(@NotNull RepoLocation repoLocation, @NotNull RepoSnapshot root,
      @Nullable PathTree scanTree, @NotNull Collection scans, @NotNull RepoModel oldModel,
      @NotNull ScanSession session, @NotNull ScanMonitor monitor) throws ScanException
  {
    ScanRanges scanRanges = ScanRanges.of(scans);
    log.debug(() -> "Scanning " + repoLocation + ": " + scanRanges);

    // Preconditions: the old model belongs to the same location, and its commit id equals the
    // snapshot head; Objects.equals lets both be null.
    Check.isTrue(oldModel.getLocation().equals(repoLocation));
    Check.isTrue(Objects.equals(oldModel.getCommitId(), root.getHead()));

    // scan is empty?
    if (session.isEmpty() || scanTree == null)
    {
      // nothing to scan -> empty model
      WorkingModel model = WorkingModel.create(new RootTracker(root), this.repo, repoLocation, null,
        ScanScope.EMPTY, /*model*/ null);
      // Both levels are this refresher's refreshLevel, and the old model's submodule states are
      // not carried over.
      return model.build(this.refreshLevel, this.refreshLevel);
    }
    else
    {
      // submodule states of the old model
      Map states = oldModel.getStates();

      // scan
      long start = Clock.now();
      // The cache size comes from the repo source, and the cache lives only for this one scan.
      ObjectCache cache = new ObjectCache(this.repoSource.getCacheSize());

      // is full scan? working tree should be re-initialized from scratch
      boolean fullScanned = (scanRanges.get(PathResolver.ROOT) == ScanLevel.FULL);

      // create scan plan
      ScanPair p = ScanSupport.scan(session, scanTree, scanRanges,
        new ScanContext(session, this.config, cache), oldModel.getCallback(), this.cached);
      // The scanned ranges can differ from the requested ones, so later checks and marks use them
      // instead of scanRanges.
      ScanPlan plan = (ScanPlan)p.first;
      ScanRanges scannedRanges = (ScanRanges)p.second;

      // Nothing scanned, or only a shallow scan of the root, leaves the old model instance in
      // place with its tree moved to the new snapshot; callers that compare by identity, such as
      // updateParents, then see no change.
      if (scannedRanges.isEmpty() || (scannedRanges.size() == 1
            && scannedRanges.asList().get(0).equals(new ScanRange(PathResolver.ROOT, ScanLevel.SHALLOW))))
      {
        // the scanned range is empty -> just return the old model
        oldModel.getTree().setRoot(root);
        return oldModel;
      }

      // create model
      Set untracked = (fullScanned
        ? null
        : new HashSet());
      // A full root scan starts from a fresh tracker with no base model and a null untracked set;
      // otherwise the old tree is reused and untracked paths are gathered into a new set.
      RootTracker tree = (fullScanned ? new RootTracker(root) : oldModel.getTree());
      RepoModel baseModel = (fullScanned ? null : oldModel);
      WorkingModel model = WorkingModel.create(tree, this.repo, repoLocation, plan.getCallback(),
        plan.getRanges(), baseModel);

      // prepare graph
      ModelGraph graph = model.getGraph();
      graph.setRoot(PathResolver.ROOT);

      // walk scan tree
      Set revisit = new HashSet();
      // The collector fills the revisit set during the walk, and markAll below then marks each of
      // those paths FULL.
      ModelCollector collector = new ModelCollector(this, untracked, tree, graph, revisit, monitor);
      ScanMarks marks = plan.walk(plan.getStart(), collector);
      ScanMarks.apply(marks, scannedRanges, plan.getNodePaths());
      // markAll returns at once when the walk produced no marks.
      markAll(revisit, marks);

      // scan nodes
      ScanHandler scanHandler = new ScanHandler((edge, info) -> ModelEdge.withInfo(edge, info), node -> false);
      // The same "never" predicate (node -> false) is used here and for the handler, so no node is
      // excluded by it.
      ScanFlags scanFlags = ScanSupport.build(plan, marks, scannedRanges, PathResolver.ROOT, node -> false);
      graph.attach(PathResolver.ROOT, scanFlags, scanHandler);
      scanHandler.start(PathResolver.ROOT, graph, this.repoSource.getOptions(),
        session, plan, this.listener, untracked, scannedRanges);

      // create plain nodes for paths without a node
      collectNodes(graph, tree);

      // add nodes and edges, remembering the edge targets that differ from the edge source
      Set scannedPaths = new HashSet<>();
      // This pre-order traversal relies on collectNodes having placed a node on every path it
      // visits, which is what Check.notNull asserts.
      graph.traverse(PathResolver.ROOT, TraverseOrder.preOrder,
        (visitedPath, visitedNode, parent, outgoing, incoming, edge) ->
        {
          ModelNode node = Check.notNull(visitedNode);
          model.addNode(node);
          for (ModelEdge e : (List<ModelEdge>)outgoing)
          {
            model.addEdge(e);

            PathResolver path = e.getTo();
            // This compares references, so an edge whose target is the same PathResolver instance
            // as its source is not recorded as reaching another path.
            if (e.getFrom() != path)
              scannedPaths.add(path);
          }

          return VisitResult.continu;
        });

      // keep the old submodule states for paths that have a node or were reached by an edge
      Set actualNodePaths = plan.getNodePaths();
      // A node path keeps its old state only if it has a graph node or an edge reached it. For
      // example, a plan path "lib" with neither loses its state, and a path missing from the old
      // states is stored with a null state.
      for (PathResolver nodePath : (Set<PathResolver>)actualNodePaths)
      {
        if (graph.getNode(nodePath) != null || scannedPaths.contains(nodePath))
          model.putState(nodePath, (SubmoduleState)states.get(nodePath));
      }

      // mark model as (probably) dirty
      if (fullScanned)
      {
        // After a full scan, the model is dirty exactly when no submodule states were recorded;
        // for example, zero states gives dirty = true.
        model.setDirty(!model.hasStates());
      }
      else
      {
        // keep the dirty flag only if the previous model was dirty and knows all scanned node paths
        model.setDirty(Check.notNull(oldModel).isDirty() && oldModel.getPaths().containsAll(actualNodePaths));
      }

      // create model
      RefreshLevel modelRefreshLevel = oldModel.getRefreshLevel();
      // In the incremental case this tree is the old model's own tracker, so the old model sees
      // the new root as well.
      tree.setRoot(root);
      // The new level is this refresher's refreshLevel, while the refresh level is kept from the
      // old model.
      RepoModel newModel = model.build(this.refreshLevel, modelRefreshLevel);
      long stop = Clock.now();
      // The full list of scan ranges is logged only when Flags is enabled; otherwise only their
      // count is logged.
      ScanSupport.LOG.info("Log working tree model for " + root.getHead() + " built in "
        + (stop - start) + "ms (" + RepoModel.describe(newModel) + ", "
        + (Flags.get().isEnabled()
          ? scans
          : scans.size())
        + " scan ranges)");
      // This runs after the model is built and does nothing unless the plan found submodules.
      applyScan(plan, root);
      return newModel;
    }
  }

  /**
   * Full model refresh including submodules.
   */
  public RepoModel refresh(@NotNull final Path rootDir, @NotNull ScanSource scanner,
      @NotNull RepoLocation repoLocation, @NotNull RefreshLevel refreshLevel,
      @NotNull Collection scans, @NotNull ScanMonitor monitor,
      @NotNull ModelHolderUpdater modelHolderUpdater)
        throws ScanException
  {
    // The holder must already have a model for this location.
    RepoModel oldModel = Check.notNull(modelHolderUpdater.getModel(repoLocation));
    RepoModel model = oldModel;
    RepoSnapshot root;

    // check if the model has need to be refreshed
    if (RefreshLevel.compare(model.getLevel(), refreshLevel) < 0)
    {
      // The repository is only rescanned when the current model's level is below the requested
      // one. The session is closed in finally even if the scan throws, and oldModel is replaced by
      // what the updater returns so that later updates compare against it.
      ScanSession session = this.fileSystem.open(rootDir, OpenMode.READ);
      try
      {
        session.open();

        // Debug hook that sleeps only when the configured delay is positive.
        delay(repoBeforeDelay, "Refresh delay before scan!");

        // scan repo status
        root = scanner.scanRoot(rootDir, session);

        // scan repo model
        PathTree scanTree = ScanPlan.prepare(scans, session, this.config.getTreeSource());
        model = this.scanRepo(repoLocation, root, scanTree, scans, model, session, monitor);

        delay(repoAfterDelay, "Refresh delay after scan!");

        // update (without submodules)
        oldModel = modelHolderUpdater.update(repoLocation, oldModel, model, session,
          root, /*finished*/ false);
      }
      finally
      {
        session.close();
      }
    }
    else
      root = model.getTree().getRoot();

    delay(submoduleInitDelay, "Refresh delay before submodule init!");

    // Set only on cancellation; it suppresses the final finished update in the finally block.
    boolean cancelled = false;
    try
    {
      // The refresh level is read from the model the updater returned, not from the freshly
      // scanned one.
      RefreshLevel modelRefreshLevel = oldModel.getRefreshLevel();
      if (ScanSupport.SUBMODULE_FLAG.isEnabled())
      {
        // refresh submodules if necessary
        if (RefreshLevel.compare(oldModel.getRefreshLevel(), refreshLevel) < 0)
        {
          PathFilter filter = new PathFilter(scans, true);

          // scan sub-modules in sorted order
          for (PathResolver path : (Iterable<PathResolver>)ListUtils.sorted(model.getPaths(), PathOrder.NATURAL))
          {
            // A path is skipped only if the filter rejects both its bare and non-bare forms and it
            // already has a state; paths without a state are always scanned.
            if (!filter.accept(path, /*bare*/ false) && !filter.accept(path)
                  && model.getSubmoduleState(path) != null)
              continue;

            // scan sub-module
            WorkingModel working = WorkingModel.copyOf(model);
            try
            {
              Path submoduleDir = root.resolve(path);
              log.debug("Refreshing submodule " + submoduleDir);
              delay(submoduleScanDelay, "Refresh delay before submodule scan!");

              // scanSubmodule throws ScanCancelledException when the monitor is cancelled.
              SubmoduleState state = scanSubmodule(new PathKey(submoduleDir), monitor);
              log.debug("  ... state: " + state);
              working.putState(path, state);
            }
            catch (ScanCancelledException e)
            {
              log.info("Refreshing " + root.getHead() + " cancelled.");
              // no final update when cancelled
              cancelled = true;
              // Returning here still runs finally, but with cancelled set, so the partial model
              // already pushed stays as the holder's latest and no finished update follows.
              return model;
            }
            catch (ScanException e)
            {
              // A failed submodule scan is recorded as a null state and logged, and the loop moves
              // on to the next path.
              working.putState(path, null);
              log.warn(e.getMessage());
            }

            // Each submodule produces a new model and a non-final update, so the holder sees
            // progress one submodule at a time.
            model = working.build(this.refreshLevel, modelRefreshLevel);
            oldModel = modelHolderUpdater.update(repoLocation, oldModel, model, null, null, /*finished*/ false);
          }
        }
      }
      else
      {
        // add dummy entries
        WorkingModel working = WorkingModel.copyOf(model);
        // With the flag off, every path gets a null state, meaning no information.
        for (PathResolver path : (Iterable<PathResolver>)model.getPaths())
          working.putState(path, null);

        model = working.build(this.refreshLevel, modelRefreshLevel);
        oldModel = modelHolderUpdater
          .update(repoLocation, oldModel, model, null, null, /*finished*/ false);
      }

      // update parent projects
      updateParents(repoLocation, modelHolderUpdater, RepoModel.hasChanges(model), root, this.fileSystem, monitor);
    }
    finally
    {
      // After updateParents has run, or after an exception but not after a cancellation, the final
      // model is forced dirty if it isn't already and pushed with finished = true.
      if (!cancelled)
      {
        delay(finishBeforeDelay, "Refresh delay before final update!");
        if (!model.isDirty())
        {
          // mark the model as dirty
          WorkingModel working = WorkingModel.copyOf(model);
          working.setDirty(true);
          model = working.build(this.refreshLevel, this.refreshLevel);
        }
        modelHolderUpdater.update(repoLocation, oldModel, model, null, null, /*finished*/ true);
      }
    }
    return model;
  }

  //--------------------------------------------------------------------------

  private SubmoduleState scanSubmodule(@NotNull RepositoryKey submoduleKey,
      @NotNull ScanMonitor monitor) throws ScanException
  {
    // Work list seeded with the submodule itself; ScanFilter receives the list and may append
    // further keys to scan.
    List scanKeys = new ArrayList<>();
    scanKeys.add(submoduleKey);

    RepoSnapshot headSnapshot = null;
    while (!scanKeys.isEmpty())
    {
      // Cancellation is checked before each key, not during a walk.
      if (monitor.isCancelled())
        throw new ScanCancelledException();

      // scan sub-module
      RepositoryKey key = (RepositoryKey)scanKeys.remove(0);
      ScanSession session = this.fileSystem.open(key.getPath(), OpenMode.READ);
      try
      {
        session.open();

        // create repository snapshot of the submodule itself
        if (key == submoduleKey)
          headSnapshot = RepoSnapshot.create(key.getPath(), session, session.getDirectory(), this.store, this.config.getExecutor());

        // create scan plan
        ScanRanges scanRanges = ScanRanges.of(PathResolver.ROOT, ScanLevel.FULL);
        // No object cache is used, and the root is always scanned at FULL level.
        ObjectCache cache = ObjectCache.NONE;
        TreeSource treeSource = this.config.getTreeSource();
        ScanPlan.prepare(scanRanges.getAll(), session, treeSource);
        ScanPlan plan = ScanPlan.create(scanRanges, new ScanContext(session, this.config, cache));

        // walk scan tree
        ConnectionOptions options = new ConnectionOptions();
        // The filter may set found on these options while walking the plan.
        ScanFilter filter = new ScanFilter(this, options, key, scanKeys, monitor);
        plan.walk(plan.getStart(), filter);
        applyScan(plan, key);
        // The first key that reports found ends the search with a dirty state, and any remaining
        // keys are not scanned. The head snapshot always comes from the first key, which is the
        // submodule itself.
        if (options.isFound())
          return new SubmoduleState(Check.notNull(headSnapshot), /*dirty*/ true);
      }
      finally
      {
        session.close();
      }
    }

    // Reached only when no scanned key reported found, so the state is clean.
    return new SubmoduleState(Check.notNull(headSnapshot), /*dirty*/ false);
  }

  /**
   * Walks up the parent chain one level at a time. It stops when a parent has no model, the path
   * cannot be resolved, the parent holds no state for it, or a level produces no change.
   */
  private void updateParents(@NotNull RepoLocation submLoc, @NotNull ModelHolderUpdater modelHolderUpdater,
      boolean dirty, @Nullable RepoSnapshot submSnapshot, @NotNull FileSystem fileSystem,
      @NotNull ScanMonitor monitor) throws ScanException
  {
    RepoLocation current = submLoc;
    boolean currentDirty = dirty;
    RepoSnapshot currentSnapshot = submSnapshot;
    RepoLocation parentLoc = submLoc.getParent();

    while (parentLoc != null)
    {
      RepoModel parent = modelHolderUpdater.getModel(parentLoc);
      if (parent == null)
        return;

      PathResolver path = current.getRepoKey().getPathOf(parentLoc.getRepoKey());
      if (path == null)
      {
        log.warn(current + " is no submodule of " + parentLoc + " (repoLocation=" + parentLoc + ")");
        return;
      }

      SubmoduleState state = parent.getSubmoduleState(path);
      if (state == null)
      {
        log.warn("Could not find submodule state " + current + " in " + parentLoc
          + " (repoLocation=" + parentLoc + ")");
        return;
      }

      // Such a parent is skipped while current stays the same, so the path is next resolved
      // against the grandparent.
      if (parent.getRootDirectory() == null)
      {
        log.warn("Model at " + parentLoc + " has no root directory set.");
        // skip this parent, continue with its parent
        parentLoc = parentLoc.getParent();
        continue;
      }

      RepoModel parentModel = parent;
      RepoSnapshot repoState = state.getRepository();
      // From the second level onward currentSnapshot is null, so the recorded snapshot is compared
      // with itself and only the dirty flag can trigger an update.
      RepoSnapshot snapshot = (currentSnapshot != null)
        ? currentSnapshot
        : repoState;

      // identity changed?
      if (!Objects.equals(repoState.getCommitId(), snapshot.getCommitId()))
      {
        // update submodule
        ScanSession session = fileSystem.open(parentLoc.getPath(), OpenMode.READ);
        // The commit changed, so the parent is rescanned shallowly at the submodule path only, and
        // the session is closed even on failure.
        try
        {
          List scans = Collections.singletonList(new ScanRange(path, ScanLevel.SHALLOW));
          PathTree scanTree = ScanPlan.prepare(scans, session, this.config.getTreeSource());
          parentModel = this.scanRepo(parentLoc, parent.getTree().getRoot(), scanTree, scans,
            parentModel, session, monitor);
        }
        finally
        {
          session.close();
        }
      }

      // The state is replaced if either the dirty flag or the commit differs. For example, a
      // recorded state that is clean while currentDirty is true gets a new dirty state with the
      // current snapshot.
      if (state.isDirty() != currentDirty || !Objects.equals(repoState.getCommitId(), snapshot.getCommitId()))
      {
        WorkingModel working = WorkingModel.copyOf(parentModel);
        working.putState(path, new SubmoduleState(snapshot, currentDirty));
        // The parent keeps its own level and refresh level.
        parentModel = working.build(parentModel.getLevel(), parentModel.getRefreshLevel());
      }

      // An identical instance means neither the rescan nor the state changed anything, so upper
      // levels need no update either.
      if (parentModel == parent)
        return;

      modelHolderUpdater.update(parentLoc, parent, parentModel, null, null, /*finished*/ true);

      current = parentLoc;
      // The next level up sees this parent as dirty when hasChanges reports changes for the
      // rebuilt model.
      currentDirty = RepoModel.hasChanges(parentModel);
      currentSnapshot = null;
      parentLoc = current.getParent();
    }
  }

  //--------------------------------------------------------------------------

  private void applyScan(@NotNull final ScanPlan plan, @NotNull final RepositoryKey repositoryKey)
      throws ScanException
  {
    if (plan.hasSubmodules())
      ScanPlan.apply(repositoryKey, this.config.getTreeSource());
  }

  /**
   * A delay of zero or less does nothing; otherwise it logs a warning and sleeps.
   */
  private static void delay(int delay, String message)
  {
    if (delay > 0)
    {
      log.warn(message);
      Sleeper.sleep(delay);
    }
  }

  private static void markAll(@NotNull Set paths, @Nullable ScanMarks marks)
  {
    if (marks == null)
      return;

    for (PathResolver path : (Set<PathResolver>)paths)
    {
      marks.mark(path, ScanLevel.FULL);
    }
  }

  /**
   * Nodes created for empty paths are only added to the graph after the traversal finishes, so the
   * graph is not modified while it is being walked. The returned list holds every visited node,
   * both existing and new.
   */
  private static List collectNodes(ModelGraph graph, @NotNull NodeSink sink)
  {
    List createdNodes = new ArrayList<>();
    List nodes = new ArrayList<>();
    graph.traverse(
      PathResolver.ROOT,
      TraverseOrder.preOrder,
      (path, existingNode, parent, outgoing, incoming, edge) ->
      {
        ModelNode node = existingNode;
        if (node == null)
        {
          node = ModelNode.create(path, path, sink, new NodeInfo(path, path, NodeKind.PLAIN));
          createdNodes.add(node);
        }

        nodes.add(node);
        return VisitResult.continu;
      });
    // add the newly created nodes to the graph
    for (ModelNode node : (List<ModelNode>)createdNodes)
    {
      graph.add(node);
    }
    return nodes;
  }

  //--------------------------------------------------------------------------

  private final Repository repo;
  /**
   * Supplies the cache size and the options used by the scan handler.
   */
  @NotNull
  private final RepoSource repoSource;
  private final RefreshListener listener;
  private final FileSystem fileSystem;
  private final ObjectStore store;
  private final GitServices config;
  /**
   * Passed to ScanSupport.scan when the scan plan is built.
   */
  private final boolean cached;
  private final RefreshLevel refreshLevel;

  //--------------------------------------------------------------------------

  private static final Logger log = LogFactory.getLogger("norterex.log.model");

  //--------------------------------------------------------------------------

  private static final int repoBeforeDelay = Config.getInt("debug.log.model.refresh.delay.repo.before", 0, 10000, 0);
  /**
   * Read once when the class loads; each delay is 0 unless configured.
   */
  private static final int repoAfterDelay = Config.getInt("debug.log.model.refresh.delay.repo.after", 0, 10000, 0);
  private static final int submoduleInitDelay = Config.getInt("debug.log.model.refresh.delay.submodule.init", 0, 10000, 0);
  private static final int submoduleScanDelay = Config.getInt("debug.log.model.refresh.delay.submodule.scan", 0, 10000, 0);
  private static final int finishBeforeDelay = Config.getInt("debug.log.model.refresh.delay.finish.before", 0, 10000, 0);
}
