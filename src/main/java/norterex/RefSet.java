package norterex;

import java.util.Collection;
import java.util.HashSet;

/**
 * A set of RefNames (see RefSets).
 */
public final class RefSet extends HashSet<RefName> {
  /**
   * HashSet copies the refs, so later changes to the collection don't show.
   */
  RefSet(Collection<RefName> refs) {
    super(refs);
  }
}
