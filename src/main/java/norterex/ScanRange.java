package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A part of a working tree to scan: the entry at path, and with FULL level all below it.
 */
record ScanRange(@NotNull PathResolver path, @NotNull ScanLevel level) {
  boolean covers(@NotNull PathResolver p) {
    return level == ScanLevel.FULL ? p.isBelow(path) : p.equals(path);
  }
}
