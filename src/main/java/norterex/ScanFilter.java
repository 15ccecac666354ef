package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks for a change in a walk of the repository at key: the first entry whose index or working
 * tree differs sets found in options and stops the walk. Checked out submodules found on the way
 * go to scanKeys.
 */
class ScanFilter implements ScanPlan.Visitor {
  private final ConnectionOptions options;
  private final RepositoryKey key;
  private final List scanKeys;
  private final ScanMonitor monitor;

  /**
   * @param refresher The refresher whose scan this serves.
   */
  ScanFilter(@NotNull ModelRefresher refresher, @NotNull ConnectionOptions options, @NotNull RepositoryKey key,
      @NotNull List scanKeys, @NotNull ScanMonitor monitor) {
    this.options = options;
    this.key = key;
    this.scanKeys = scanKeys;
    this.monitor = monitor;
  }

  @Override
  public void enter(@NotNull ScanRange range) throws ScanException {
    if (monitor.isCancelled()) {
      throw new ScanCancelledException();
    }
  }

  @NotNull
  @Override
  public VisitResult visit(@NotNull NodeInfo info, @Nullable ChangeState status, @NotNull ScanRelevance relevance) {
    Path dir = key.getPath().resolve(info.getTo().getPath());
    if (info.getKind() == NodeKind.SUBMODULE && Files.exists(dir.resolve(Constants.DOT_GIT))) {
      scanKeys.add(new PathKey(dir));
    }
    if (status != null || !ScanRelevance.check(relevance, true)) {
      options.setAccepted(true);
      return VisitResult.stop;
    }
    return VisitResult.continu;
  }
}
