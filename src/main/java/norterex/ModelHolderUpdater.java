package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Gives a refresh the models of the repositories at their locations and takes the new ones.
 */
interface ModelHolderUpdater {
  /**
   * The model held at location, or null when no holder has been made for it yet.
   */
  @Nullable
  RepoModel getModel(RepoLocation location);

  /**
   * Sets model, built from original, at location; finished marks a refresh's last update.
   * Returns the model now held, the original of the next update.
   */
  RepoModel update(RepoLocation location, @Nullable RepoModel original, RepoModel model,
      @Nullable ScanSession session, @Nullable RepoSnapshot root, boolean finished);
}
