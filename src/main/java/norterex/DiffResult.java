package norterex;

import java.util.List;

/**
 * Inner-line changes: for each line of each side, its list of RangeEntry.
 */
public final class DiffResult {
  private final List[] leftLineRanges;
  private final List[] rightLineRanges;

  public DiffResult(List[] leftLineRanges, List[] rightLineRanges) {
    this.leftLineRanges = leftLineRanges;
    this.rightLineRanges = rightLineRanges;
  }

  public List getLeftRanges(int line) {
    return leftLineRanges[line];
  }

  public List getRightRanges(int line) {
    return rightLineRanges[line];
  }
}
