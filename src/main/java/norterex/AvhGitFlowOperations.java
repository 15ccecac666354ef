package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The operations of git-flow's AVH edition.
 */
public final class AvhGitFlowOperations extends GitFlowOperations {
  private final RepoSettings repository;

  public AvhGitFlowOperations(@NotNull GitFlowConfig config, @NotNull RepoSettings repository, @NotNull GitFlowStore store) {
    super(config, store);
    this.repository = repository;
  }

  /**
   * Also sets the hooks path (gitflow.path.hooks) to the git directory's hooks where it is not set,
   * as the AVH edition's init does.
   */
  @Override
  public void init(@NotNull OperationMonitor progress) throws ScanException {
    // The base init runs first, so the hooks path is added after it.
    super.init(progress);
    RepoConfig gitConfig = repository.getRepository().getConfig();
    // An existing value is kept, even one set by the user.
    if (gitConfig.getString("gitflow", "path", "hooks") == null) {
      // The stored value is an absolute path, such as <repo>/.git/hooks.
      gitConfig.setString("gitflow", "path", "hooks", repository.getRepository().getGitDir().resolve("hooks").toString());
      gitConfig.save();
    }
  }
}
