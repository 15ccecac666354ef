package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Counts a diff's steps. For a comparator (the inner-line diff) the steps are bounded by
 * compare.innerlineMaxComputationSteps; without one they are not.
 */
final class DiffProgressListener {
  private final int maxSteps;
  private final ProgressMonitor monitor;
  private int steps;

  DiffProgressListener(@Nullable DiffComparator comparator, ProgressMonitor monitor) {
    // Only whether a comparator is given matters. The line diff passes null and is bounded only by
    // cancellation.
    this.maxSteps = comparator != null ? TokenDiffer.maxInnerlineComputationSteps : Integer.MAX_VALUE;
    this.monitor = monitor;
  }

  void step() throws DiffCancelledException {
    // The count rises before the check, so exactly maxSteps steps are allowed. The monitor is
    // checked on every step.
    if (++steps > maxSteps || monitor.isCancelled()) {
      throw new DiffCancelledException();
    }
  }
}
