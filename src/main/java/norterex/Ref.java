package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A remote as Git-Flow names it: a remote's name or a remote of the config.
 */
public interface Ref {
  /**
   * The name by which Git-Flow refers to the remote.
   */
  @NotNull
  String getName();
}
