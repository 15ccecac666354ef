/*
 * Keeps one holder per repository location in a map guarded by this object's lock, and each holder
 * guards its current model with its own lock. refresh opens a read session, scans the HEAD root
 * and puts in either an empty model with a full root range or a rebuilt copy of the held model. It
 * then closes the session and runs a ModelRefresher, which reports its models back through update
 * with this object as the updater. A holder takes a model only if the caller's original is null or
 * still the held model.
 */
package norterex;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The program's model holders, one per repository location, and their refresh.
 */
class ModelHolders implements ModelHolderUpdater {
  /**
   * A plain HashMap; every shown access goes through the synchronized get or getModel.
   */
  private final Map<RepoLocation, Holder> holders = new HashMap<>();
  private final ModelSettings settings = new ModelSettings();
  private final ObjectStore store = new ObjectStore();
  private final GitServices services = new GitServices();
  /**
   * Null when built by the no-argument constructor.
   */
  private final RefreshListener listener;

  ModelHolders() {
    this(null);
  }

  /**
   * The listener hears of every scan of a refresh.
   */
  ModelHolders(@Nullable RefreshListener listener) {
    this.listener = listener;
  }

  /**
   * The holder at location; a new one holds an empty model.
   */
  synchronized Holder get(RepoLocation location) {
    // A new holder starts with an empty model built without a root snapshot.
    return holders.computeIfAbsent(location, l -> new Holder(empty(l, null)));
  }

  @Override
  public synchronized RepoModel getModel(RepoLocation location) {
    Holder holder = holders.get(location);
    // Unlike get, this creates no holder, so an unseen location gives null.
    return holder != null ? holder.getModel() : null;
  }

  @Override
  public RepoModel update(RepoLocation location, @Nullable RepoModel original, RepoModel model,
      @Nullable ScanSession session, @Nullable RepoSnapshot root, boolean finished) {
    // session, root and finished go unused here; only the location, original and model matter.
    Holder holder = get(location);
    holder.update(original, model);
    // Returning the held model, not the passed one, matters when the swap was refused: the
    // caller's next update then starts from the model that actually won.
    return holder.getModel();
  }

  /**
   * Refreshes the model at location; a model of another head gives way to an empty one, scanned in
   * full.
   */
  RepoModel refresh(RepoLocation location, RefreshLevel level, Collection ranges,
      ScanMonitor monitor) throws ScanException {
    Holder holder = get(location);
    ScanSession session = FileSystem.LOCAL.open(location.getPath(), OpenMode.READ);
    try {
      RepoSnapshot root = ScanSource.HEAD.scanRoot(location.getPath(), session);
      RepoModel model = holder.getModel();
      // An empty tree root, or a held model whose commit differs from the scanned head, means the
      // old model cannot be reused.
      if (model.getTree().getRoot() == null || !Objects.equals(model.getCommitId(), root.getHead())) {
        holder.update(model, empty(location, root));
        // The caller's ranges are dropped: a fresh empty model needs a full scan from the root.
        ranges = List.of(new ScanRange(PathResolver.ROOT, ScanLevel.FULL));
      }
      else {
        // Even with the head unchanged, a rebuilt copy is a new instance, so any update still
        // carrying the old model as its original is refused.
        holder.update(model, WorkingModel.copyOf(model).build(RefreshLevel.NONE, RefreshLevel.NONE));
      }
    }
    finally {
      // The session only serves the head check; the refresher below works through FileSystem.LOCAL
      // on its own.
      session.close();
    }
    // Passing this as the updater routes each model the refresher produces through update and its
    // identity check.
    return new ModelRefresher(new Repository(), settings, FileSystem.LOCAL, store, services, true, level, listener)
      .refresh(location.getPath(), ScanSource.HEAD, location, level, ranges, monitor, this);
  }

  private static RepoModel empty(RepoLocation location, RepoSnapshot root) {
    return WorkingModel.create(new RootTracker(root), null, location, null, ScanScope.EMPTY, null)
      .build(RefreshLevel.NONE, RefreshLevel.NONE);
  }

  final class Holder implements ModelHolder, ModelProvider {
    private RepoModel model;

    private Holder(RepoModel model) {
      this.model = model;
    }

    @Override
    public synchronized RepoModel getModel() {
      return model;
    }

    /**
     * Sets current unless the model has changed since original was taken.
     */
    @Override
    public synchronized void update(@Nullable RepoModel original, RepoModel current) {
      if (original == null || original == model) {
        model = current;
      }
    }

    @Override
    public ModelSettings getSettings() {
      return settings;
    }
  }
}
