/*
 * Wraps an HttpURLConnection as an HttpResponse for one attempt. The request headers go onto the
 * connection in the constructor; the body and error streams pass through unpack, and the response
 * headers are gathered into a case-insensitive map of value lists.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One attempt of a JSON request over its connection; the given request headers are set on the
 * connection, and a gzip-encoded answer is unpacked when gzip was asked for.
 */
class JsonRequest implements HttpResponse
{
  private final HttpURLConnection connection;
  private final boolean gzip;
  private final Map requestHeaders;

  /**
   * This has to run before the connection connects, since HttpURLConnection rejects request
   * properties that are set afterwards.
   */
  JsonRequest( @NotNull JsonHttpClient client, @NotNull String url, @NotNull HttpURLConnection connection, boolean gzip, @NotNull Map requestHeaders )
  {
    this.connection = connection;
    this.gzip = gzip;
    this.requestHeaders = requestHeaders;

    for( final String name : (Iterable<String>)requestHeaders.keySet() )
    {
      // The values of one header are joined into a single property, e.g. [gzip, deflate] becomes
      // "gzip, deflate".
      connection.setRequestProperty( name, String.join( ", ", (List<String>)requestHeaders.get( name ) ) );
    }
  }

  @NotNull
  public OutputStream getOutputStream() throws IOException
  {
    return connection.getOutputStream();
  }

  @NotNull
  @Override
  public String getUrl()
  {
    return connection.getURL().toString();
  }

  @Override
  public int getResponseCode() throws IOException
  {
    return connection.getResponseCode();
  }

  @NotNull
  @Override
  public InputStream getInputStream() throws IOException
  {
    return unpack( connection.getInputStream() );
  }

  @Nullable
  @Override
  public InputStream getErrorStream() throws IOException
  {
    final InputStream stream = connection.getErrorStream();
    // A missing error body stays null instead of being wrapped.
    return stream != null ? unpack( stream ) : null;
  }

  @NotNull
  @Override
  public Map getResponseHeaders()
  {
    // Read field by field: the values of a repeated header stay in the order they came in.
    final Map headers = new TreeMap( String.CASE_INSENSITIVE_ORDER );
    // The loop stops at the first index that has no field, so reading ends after the last header.
    for( int i = 0; connection.getHeaderField( i ) != null; i++ )
    {
      final String name = connection.getHeaderFieldKey( i );
      // The status line comes back with a null key, which keeps it out of the map.
      if( name != null )
      {
        ((List)headers.computeIfAbsent( name, key -> new ArrayList() )).add( connection.getHeaderField( i ) );
      }
    }
    return headers;
  }

  @NotNull
  @Override
  public Map getRequestHeaders()
  {
    return requestHeaders;
  }

  private InputStream unpack( InputStream stream ) throws IOException
  {
    // The stream is unpacked only when gzip was asked for and Content-Encoding is gzip in any
    // letter case; otherwise it is returned as it is.
    return gzip && "gzip".equalsIgnoreCase( connection.getContentEncoding() ) ? new GZIPInputStream( stream ) : stream;
  }
}
