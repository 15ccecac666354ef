package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Sends one attempt of a request and reads its answer.
 */
interface RequestSender
{
  /**
   * Sends one attempt only; any failure reaches the caller as an IOException.
   */
  Object send( @NotNull JsonRequest connection ) throws IOException;
}
