package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An error that the server's API reported in its error body; the message is the server's.
 */
public class ApiErrorException extends IOException
{
  public ApiErrorException( @NotNull String message )
  {
    // Being an IOException, it is caught wherever I/O failures are caught.
    super( message );
  }
}
