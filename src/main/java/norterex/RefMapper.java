package norterex;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefMapper {
  private RefMapper() {
  }

  /**
   * Fails only for a name outside refs/.
   */
  @NotNull
  public static RefName toRefNameUnchecked(@NotNull StoreRef ref) throws ScanException {
    // Only the refs/ prefix is checked; the rest of the name is taken as it is.
    if (!ref.getName().startsWith(Constants.R_REFS)) {
      throw new ScanException("'" + ref + "' is no ref.");
    }
    return RefName.parse(ref.getName());
  }

  /**
   * Fails for any name that git does not allow for a ref.
   */
  @NotNull
  public static RefName toRefName(@NotNull StoreRef ref) throws ScanException {
    // Validity first, so an invalid name never reaches the prefix check.
    if (!Repository.isValidRefName(ref.getName())) {
      throw new ScanException("'" + ref + "' is no valid ref name.");
    }
    return toRefNameUnchecked(ref);
  }

  /**
   * The store ref of a remote-tracking branch; null for any other ref.
   */
  @Nullable
  public static StoreRef toStoreRef(@NotNull RefName ref) {
    // Local branches and any other ref give null.
    return ref.isRemote() ? new StoreRef(ref.getFullName()) : null;
  }

  @NotNull
  public static StoreKey toStoreKey(@NotNull RefName ref) {
    // Keyed by the full name, e.g. refs/remotes/origin/main.
    return new StoreKey(ref.getFullName());
  }
}
