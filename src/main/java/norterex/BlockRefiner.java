/*
 * Slides each pure right-side insertion along equal elements and lets the filter pick its
 * position. refine replaces blocks in its list as it goes, so each block is bounded by the refined
 * one before it; compact separately merges touching blocks and drops empty ones.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

/**
 * Shifts each insertion on the right along the equal elements around it to the place that the
 * filter likes best.
 */
final class BlockRefiner {
  private final int[] rightElements;
  private final FilterChain filter;
  private final ProgressMonitor progress;

  BlockRefiner(int[] rightElements, FilterChain filter, ProgressMonitor progress) {
    this.rightElements = rightElements;
    this.filter = filter;
    this.progress = progress;
  }

  List refine(List blocks) throws DiffCancelledException {
    List result = new ArrayList(blocks);
    for (int index = 0; index < result.size(); index++) {
      progress.checkCancelled();
      DiffBlock block = (DiffBlock) result.get(index);
      if (block.leftNormalCount() != 0 || block.rightNormalCount() == 0) {
        continue;
      }
      DiffBlock previous = index > 0 ? (DiffBlock) result.get(index - 1) : null;
      DiffBlock next = index + 1 < result.size() ? (DiffBlock) result.get(index + 1) : null;
      int left = block.leftStart();
      int start = block.rightStart();
      int end = block.rightEnd();
      // First slide back while the element before the insertion equals its last one, staying after
      // the previous block on both sides; in a b a b, an insertion at 2..3 reaches 0..1.
      while (start > (previous != null ? previous.rightEnd() + 1 : 0) && left > (previous != null ? previous.leftEnd() + 1 : 0) && rightElements[start - 1] == rightElements[end]) {
        left--;
        start--;
        end--;
      }
      List candidates = new ArrayList();
      while (true) {
        // Then record each position with an empty left range, sliding forward until the next
        // block, the array end or a mismatch; the example gives 0..1, 1..2 and 2..3.
        candidates.add(new DiffBlock(block.type(), left, left - 1, start, end));
        if (end + 1 >= (next != null ? next.rightStart() : rightElements.length) || next != null && left >= next.leftStart() || rightElements[start] != rightElements[end + 1]) {
          break;
        }
        left++;
        start++;
        end++;
      }
      // The filter's first result takes the block's place.
      result.set(index, filter.filter(candidates, result).get(0));
    }
    return result;
  }

  /**
   * Joins blocks that touch on both sides and drops those that are empty on both.
   */
  static List compact(List blocks) {
    List result = new ArrayList();
    for (DiffBlock block : (List<DiffBlock>) blocks) {
      if (block.leftNormalCount() == 0 && block.rightNormalCount() == 0) {
        continue;
      }
      DiffBlock last = result.isEmpty() ? null : (DiffBlock) result.get(result.size() - 1);
      if (last != null && last.leftEnd() + 1 == block.leftStart() && last.rightEnd() + 1 == block.rightStart()) {
        // The merged block keeps the earlier block's type.
        result.set(result.size() - 1, new DiffBlock(last.type(), last.leftStart(), block.leftEnd(), last.rightStart(), block.rightEnd()));
      } else {
        result.add(block);
      }
    }
    return result;
  }
}
