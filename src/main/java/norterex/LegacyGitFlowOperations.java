package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The operations of the original git-flow edition.
 */
public final class LegacyGitFlowOperations extends GitFlowOperations {
  /**
   * Adds nothing to GitFlowOperations; only its type differs.
   */
  public LegacyGitFlowOperations(@NotNull GitFlowConfig config, @NotNull GitFlowStore store) {
    super(config, store);
  }
}
