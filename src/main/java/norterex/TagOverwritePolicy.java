/*
 * Decides per branch whether to overwrite a tag, with null meaning undecided; three constants give
 * fixed answers.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TagOverwritePolicy {
  TagOverwritePolicy UNDECIDED = branch -> null;
  TagOverwritePolicy ALWAYS_OVERWRITE = branch -> true;
  TagOverwritePolicy NEVER_OVERWRITE = branch -> false;

  @Nullable
  Boolean shallOverwriteTag(@NotNull BranchRef branch);
}
