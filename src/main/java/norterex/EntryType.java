package norterex;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

/**
 * The id of an object (a commit, or a digest of the same form).
 */
public final class EntryType extends ObjectId {
  EntryType(@NotNull AnyObjectId id) {
    // Copies the id's bytes, so later changes to a mutable id do not show here.
    super(id);
  }

  /**
   * The id in hex.
   */
  @NotNull
  public String getId() {
    return name();
  }
}
