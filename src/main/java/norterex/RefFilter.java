package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Selects the refs of one remote by the remote's name (see RefName.getPattern).
 */
public final class RefFilter extends RemoteName {
  public RefFilter(@NotNull String remoteName) {
    super(remoteName);
  }

  public static boolean matches(@NotNull RefFilter filter, @NotNull RefFilter pattern) {
    return filter.getName().equals(pattern.getName());
  }
}
