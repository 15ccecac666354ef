package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A ref of the repository could not be changed.
 */
public class RepoException extends Exception {
  /**
   * No cause is kept; only the message describes the failure.
   */
  public RepoException(@NotNull String message) {
    super(message);
  }
}
