package norterex;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

public final class EntryTypes {
  private EntryTypes() {
  }

  /**
   * The id whose bytes are a SHA-1 digest (see RepoSession.newDigest).
   */
  @NotNull
  public static EntryType fromDigest(@NotNull byte[] digest) {
    // The digest must hold at least the 20 bytes of a SHA-1.
    return new EntryType(ObjectId.fromRaw(digest));
  }
}
