package norterex;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Selects the refs of one remote by the remote's name (see RefName.getPattern); a filter made
 * with refs passes those to RefLists.getBranchRefs.
 */
public final class RefFilter extends RemoteName {
  private final Collection refs;

  public RefFilter(@NotNull String remoteName) {
    // A filter made by name holds no refs, so getBranchRefs gives it nothing.
    this(remoteName, Collections.emptyList());
  }

  private RefFilter(@NotNull String remoteName, @NotNull Collection refs) {
    super(remoteName);
    this.refs = refs;
  }

  /**
   * The filter of every remote over refs (RefNames, such as RefCollector collects them).
   */
  @NotNull
  public static RefFilter of(@NotNull Collection refs) {
    // The name "*" stands for every remote.
    return new RefFilter("*", refs);
  }

  public static boolean matches(@NotNull RefFilter filter, @NotNull RefFilter pattern) {
    // Compares names only; the refs play no part.
    return filter.getName().equals(pattern.getName());
  }

  @NotNull
  Collection getRefs() {
    return refs;
  }
}
