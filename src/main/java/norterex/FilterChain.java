package norterex;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses among the places to which a change can be shifted: a filter keeps the best of the
 * candidate blocks (never none of them), a chain applies its filters one after the other.
 */
interface FilterChain {
  /**
   * Prefers the places where the change touches another change of blocks, so that they join.
   */
  FilterChain BASE = (candidates, blocks) -> {
    List touching = new ArrayList();
    for (DiffBlock candidate : (List<DiffBlock>) candidates) {
      for (DiffBlock block : (List<DiffBlock>) blocks) {
        // Touching means adjacent on both sides at once: one block ends on the line just before
        // the other starts.
        if (block.leftEnd() + 1 == candidate.leftStart() && block.rightEnd() + 1 == candidate.rightStart()
          || candidate.leftEnd() + 1 == block.leftStart() && candidate.rightEnd() + 1 == block.rightStart()) {
          touching.add(candidate);
          break;
        }
      }
    }
    // The result is never empty: when no candidate touches another change, all candidates stay.
    return touching.isEmpty() ? candidates : touching;
  };
  /**
   * Keeps the last place.
   */
  FilterChain EXTRA = (candidates, blocks) -> candidates.subList(candidates.size() - 1, candidates.size());

  /**
   * Candidates must not be empty, because EXTRA's subList needs at least one.
   */
  List filter(List candidates, List blocks);

  /**
   * first runs, then second runs on what first kept. For example, combine(BASE, EXTRA) keeps the
   * last touching place.
   */
  static FilterChain combine(FilterChain first, FilterChain second) {
    return (candidates, blocks) -> second.filter(first.filter(candidates, blocks), blocks);
  }
}
