package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A remote-tracking ref of the ref store, by its full name.
 */
public final class StoreRef extends StoreKey {
  public StoreRef(@NotNull String fullName) {
    // The full ref name goes to StoreKey unchanged.
    super(fullName);
  }
}
