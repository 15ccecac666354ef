package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The server asked for credentials (HTTP 401).
 */
public class AuthenticationException extends ScanException {
  public AuthenticationException(@NotNull String message) {
    // Being a ScanException, it is caught by any handler of ScanException.
    super(message);
  }
}
