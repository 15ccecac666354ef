/*
 * Narrows a RefFilter's refs to those that RefName.isBranch accepts, keeping their order, so tags
 * and server refs such as refs/pulls/N drop out.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class RefLists {
  private RefLists() {
  }

  /**
   * The local and remote-tracking branches among the filter's refs.
   */
  @NotNull
  public static List<BranchRef> getBranchRefs(@NotNull RefFilter filter) {
    List<BranchRef> result = new ArrayList<>();
    for (RefName ref : (Iterable<RefName>)filter.getRefs()) {
      if (ref.isBranch()) {
        result.add(ref);
      }
    }
    return result;
  }
}
