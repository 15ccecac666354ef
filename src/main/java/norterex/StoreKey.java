package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A key of the ref store: the name of the remote that a remote-tracking ref belongs to, or the
 * full name of a ref to change.
 */
public class StoreKey extends RemoteName {
  public StoreKey(@NotNull String name) {
    // Whether name is a remote's name or a full ref name is up to the caller.
    super(name);
  }
}
