package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.Nullable;

/**
 * Looks for a change in the walk of the repository at key: the first one sets found in options and
 * stops the walk. Checked out submodules go to scanKeys.
 */
class ScanFilter implements ScanPlan.Visitor {
  private final ConnectionOptions options;
  private final RepositoryKey key;
  private final List scanKeys;
  private final ScanMonitor monitor;

  ScanFilter(ModelRefresher refresher, ConnectionOptions options, RepositoryKey key,
      List scanKeys, ScanMonitor monitor) {
    this.options = options;
    this.key = key;
    this.scanKeys = scanKeys;
    this.monitor = monitor;
  }

  @Override
  public void enter(ScanRange range) throws ScanException {
    // Checked as each range is entered, before any of its entries is visited.
    if (monitor.isCancelled()) {
      throw new ScanCancelledException();
    }
  }

  @Override
  public VisitResult visit(NodeInfo info, @Nullable ChangeState status, ScanRelevance relevance) {
    Path dir = key.getPath().resolve(info.getTo().getPath());
    // Only a submodule whose folder holds .git is checked out, and only then queued for its own
    // scan.
    if (info.getKind() == NodeKind.SUBMODULE && Files.exists(dir.resolve(Constants.DOT_GIT))) {
      // Queued before the stop below, so the entry that stops the walk is still queued.
      scanKeys.add(new PathKey(dir));
    }
    // An index side change, or a working tree side that check rejects, ends the walk.
    if (status != null || !ScanRelevance.check(relevance, true)) {
      options.setAccepted(true);
      return VisitResult.stop;
    }
    return VisitResult.continu;
  }
}
