/*
 * Converts a repository exception by wrapping it in a new ScanException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class ExceptionMapper {
  private ExceptionMapper() {
  }

  @NotNull
  public static ScanException toScanException(@NotNull RepoException e) {
    return new ScanException(e);
  }
}
