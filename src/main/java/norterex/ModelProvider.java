package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides access to the current working tree model.
 */
public interface ModelProvider
{
  /**
   * Gets the current working tree model or <code>null</code> if the model is not yet
   * available.
   */
  @Nullable
  RepoModel getModel();

  /**
   * Gets the model settings.
   */
  @NotNull
  ModelSettings getSettings();
}
