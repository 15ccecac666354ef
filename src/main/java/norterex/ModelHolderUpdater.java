package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives a refresh the models of the repositories at their locations and takes the new ones.
 */
interface ModelHolderUpdater {
  @Nullable
  RepoModel getModel(@NotNull RepoLocation location);

  /**
   * Sets model at location, built from original; finished tells the last update of a refresh.
   * Session and root are given while the repository's session is open.
   *
   * @return the model now held, the original for the next update.
   */
  @NotNull
  RepoModel update(@NotNull RepoLocation location, @Nullable RepoModel original, @NotNull RepoModel model,
      @Nullable ScanSession session, @Nullable RepoSnapshot root, boolean finished);
}
