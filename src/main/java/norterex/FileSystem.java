package norterex;

import java.nio.file.Path;

/**
 * Opens scan sessions on working tree directories.
 */
interface FileSystem {
  /** The local file system. */
  FileSystem LOCAL = (dir, mode) -> new ScanSession(dir);

  /**
   * LOCAL ignores mode and opens a plain scan session on dir.
   */
  ScanSession open(Path dir, OpenMode mode);
}
