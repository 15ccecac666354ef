/*
 * Copies a collection of RefNames into a new RefSet, so duplicates collapse.
 */
package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class RefSets {
  private RefSets() {
  }

  @NotNull
  public static RefSet fromCollection(@NotNull Collection refs) {
    return new RefSet(refs);
  }
}
