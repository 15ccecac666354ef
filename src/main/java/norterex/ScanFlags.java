package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The scan level flagged for each path of a scan.
 */
interface ScanFlags {
  /**
   * Null when no level is flagged for the path.
   */
  @Nullable
  ScanLevel get(PathResolver path);

  List asList();
}
