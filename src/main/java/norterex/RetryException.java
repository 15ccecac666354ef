package norterex;

import java.io.IOException;

/**
 * Thrown when a failed attempt is to be sent again.
 */
class RetryException extends IOException
{
  /**
   * An IOException, so it passes through send's throws clause.
   */
  RetryException()
  {
    super( "Retrying request" );
  }
}
