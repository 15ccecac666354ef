package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A model holder gives access to the current model.
 */
public interface ModelHolder
{
  /**
   * Returns the model.
   */
  @NotNull
  RepoModel getModel();

  /**
   * Updates the model.
   *
   * @param original The instance that was used to calculate the new model.
   * @param current The model to be set.
   */
  void update(@Nullable RepoModel original, @NotNull RepoModel current);
}
