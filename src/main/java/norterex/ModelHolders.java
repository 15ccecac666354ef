package norterex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's model holders: one per repository location, for a repository and its submodules,
 * and the refresh of them with the program's own services.
 */
class ModelHolders implements ModelHolderUpdater {
  private final Map<RepoLocation, Holder> holders = new HashMap<>();
  private final ModelSettings settings = new ModelSettings();
  private final ObjectStore store = new ObjectStore();
  private final GitServices services = new GitServices();

  /**
   * The holder of the model at location; a new one holds an empty model.
   */
  @NotNull
  synchronized Holder get(@NotNull RepoLocation location) {
    return holders.computeIfAbsent(location, l -> new Holder(empty(l, null)));
  }

  @Nullable
  @Override
  public synchronized RepoModel getModel(@NotNull RepoLocation location) {
    Holder holder = holders.get(location);
    return holder != null ? holder.getModel() : null;
  }

  @NotNull
  @Override
  public RepoModel update(@NotNull RepoLocation location, @Nullable RepoModel original, @NotNull RepoModel model,
      @Nullable ScanSession session, @Nullable RepoSnapshot root, boolean finished) {
    Holder holder = get(location);
    holder.update(original, model);
    return holder.getModel();
  }

  /**
   * Refreshes the model at location to level, scanning ranges. A model of another head than the
   * repository's is first replaced by an empty one, which is then scanned in full.
   */
  @NotNull
  RepoModel refresh(@NotNull RepoLocation location, @NotNull RefreshLevel level, @NotNull Collection ranges,
      @NotNull ScanMonitor monitor) throws ScanException {
    Holder holder = get(location);
    ScanSession session = FileSystem.LOCAL.open(location.getPath(), OpenMode.READ);
    try {
      RepoSnapshot root = ScanSource.HEAD.scanRoot(location.getPath(), session);
      RepoModel model = holder.getModel();
      if (model.getTree().getRoot() == null || !Objects.equals(model.getCommitId(), root.getHead())) {
        holder.update(model, empty(location, root));
        ranges = Collections.singletonList(new ScanRange(PathResolver.ROOT, ScanLevel.FULL));
      }
    }
    finally {
      session.close();
    }
    ModelRefresher refresher = new ModelRefresher(new Repository(), settings, FileSystem.LOCAL, store, services,
      true, level, null);
    return refresher.refresh(location.getPath(), ScanSource.HEAD, location, level, ranges, monitor, this);
  }

  private static RepoModel empty(RepoLocation location, RepoSnapshot root) {
    return WorkingModel.create(new RootTracker(root), null, location, null, ScanScope.EMPTY, null)
      .build(RefreshLevel.NONE, RefreshLevel.NONE);
  }

  /**
   * Holds the model of one repository.
   */
  final class Holder implements ModelHolder, ModelProvider {
    private RepoModel model;

    private Holder(@NotNull RepoModel model) {
      this.model = model;
    }

    @NotNull
    @Override
    public synchronized RepoModel getModel() {
      return model;
    }

    /**
     * Sets current unless the model has changed since original was taken.
     */
    @Override
    public synchronized void update(@Nullable RepoModel original, @NotNull RepoModel current) {
      if (original == null || original == model) {
        model = current;
      }
    }

    @NotNull
    @Override
    public ModelSettings getSettings() {
      return settings;
    }
  }
}
