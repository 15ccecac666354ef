package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Opens scan sessions on working tree directories.
 */
interface FileSystem {
  /** The local file system. */
  FileSystem LOCAL = (dir, mode) -> new ScanSession(dir);

  @NotNull
  ScanSession open(@NotNull Path dir, @NotNull OpenMode mode);
}
