package norterex;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the repository's refs point to.
 */
public interface HeadState {
  /**
   * What HEAD points to: a branch, or for a detached HEAD a name that is no branch; null when the
   * repository has no HEAD.
   */
  @Nullable
  RefName getHead();

  /**
   * The commit of the ref, or null when it does not exist.
   */
  @Nullable
  ObjectId resolve(@NotNull RefName ref);
}
