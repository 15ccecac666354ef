package norterex;

import java.net.HttpURLConnection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A connection not yet sent, with the headers that go with it besides its own request properties
 * (header name to a list of values; the Authorization header, which the connection does not
 * report).
 */
public class ConnectionHolder
{
  @NotNull
  public final HttpURLConnection connection;
  @NotNull
  public final Map extraHeaders;

  public ConnectionHolder( @NotNull HttpURLConnection connection, @NotNull Map extraHeaders )
  {
    this.connection = connection;
    this.extraHeaders = extraHeaders;
  }
}
