package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the inner-line changes of a changed block: the lines of each side, with their endings.
 */
public interface DiffComparator {
  /**
   * Null when the block gives no inner-line result (too different, or past a limit).
   */
  @Nullable
  DiffResult compare(List leftLines, List rightLines, boolean whitespaceHandling, ProgressMonitor progress) throws DiffCancelledException;
}
