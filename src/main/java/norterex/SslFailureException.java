package norterex;

import java.io.IOException;

/**
 * Thrown in place of an SSL failure that the TLS policy accepted and asked to be reported.
 */
public class SslFailureException extends IOException
{
  public SslFailureException()
  {
    // The same fixed message for every failure, with no cause attached.
    super( "The secure connection could not be established." );
  }
}
