/*
 * Sends JSON requests over HttpURLConnection and turns responses into parsed JSON values, with
 * connection creation and retry decisions left to subclasses and TLS setup to a TlsPolicy. The
 * public verbs go through request and sendRequest, which serialise the body in the request charset
 * and hand a callback to sendWithRetries. That loop builds a fresh connection on each attempt,
 * sets headers, method and SSL, runs the callback, and repeats when shouldRetry or the TLS policy
 * allows. readResponse parses the body, or on failure inspects the status and error body before
 * rethrowing. When json.debugDir is set, each body sent or received is also copied to a debug
 * file.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import org.eclipse.jgit.util.io.NullOutputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class JsonHttpClient
{
  protected static final Log log = LogFactory.getLog( "q.json" );

  /**
   * Read once when the class loads. A null value disables debug files, and json.debugHeaders adds
   * the sent and received headers to them.
   */
  private static final String debugDir = PropertyLookup.getString(  "json.debugDir", null );
  private static final boolean debugHeaders = PropertyLookup.getBoolean(  "json.debugHeaders", false );

  /**
   * Read at the start of each sendWithRetries call, so a change is seen by the next request, while
   * retries within one request keep the first value.
   */
  private static final BooleanProp gzipProp = new GzipSettingProp();

  private final Charset responseCharset;
  private final Charset requestCharset;
  private final TlsPolicy tlsPolicy;
  /**
   * Each entry is sent as its own Accept header, in the order given to the constructor.
   */
  private final List acceptTypes;

  /**
   * Called once per attempt. The holder supplies the connection plus extra headers that are merged
   * into the header map given to JsonRequest.
   */
  @NotNull
  protected abstract ConnectionHolder createConnection( @NotNull String path );

  /**
   * Called on an IOException from sending or reading. Returning true makes sendWithRetries start a
   * new attempt with a new connection.
   */
  protected abstract boolean shouldRetry( @NotNull String url, @NotNull HttpResponse connection, @NotNull IOException e ) throws IOException;

  @Nullable
  public static Object getValue(
      @NotNull JSONObject object,
      @NotNull String path,
      @NotNull Class type
  )
  {
    // Splits the path on '/' and walks every segment but the last as a nested JSONObject. For
    // "a/b/c" it reads a, then b from a, then returns c from b checked against type. A missing
    // segment yields null, while an intermediate value that is not a JSONObject fails checkType
    // with an IOException.
    final List list = StringUtils.split( path, "/", false );

    JSONObject current = object;

    for( int i = 0; i < list.size() - 1; i++ )
    {
      final Object item = current.get( list.get( i ) );
      if( item == null )
      {
        return null;
      }

      current = (JSONObject)castOrNull( item, JSONObject.class );
    }

    final Object last = current.get( list.get( list.size() - 1 ) );
    return castOrNull( last, type );
  }

  @NotNull
  @SneakyThrows
  public static Object getRequiredValue(
      @NotNull JSONObject object,
      @NotNull String path,
      @NotNull Class type
  )
  {
    // A key holding JSON null and an absent key both count as not found here.
    final Object value = getValue( object, path, type );
    if( value == null )
    {
      throw new IOException( "Object '" + path + "' not found." );
    }
    return value;
  }

  public static List convertList(
      @NotNull JSONArray list,
      Class type
  )
  {
    final List result = new ArrayList( list.size() );
    for( final Object item : list )
    {
      // Every element must be an instance of type. The first one that is not aborts with an
      // IOException, so no partial list is returned.
      result.add( checkType( item, type ) );
    }

    return result;
  }

  @NotNull
  @SneakyThrows
  public static Object checkType(
      @NotNull Object obj,
      Class type
  )
  {
    // The IOException escapes through @SneakyThrows, so callers receive it even though the method
    // declares no checked exception.
    if( !type.isInstance( obj ) )
    {
      throw new IOException( "Object '" + ObjectDescriber.describe( obj ) + "' has unexpected type (expected: " + type.getName() + ")." );
    }
    return obj;
  }

  public static JSONObject newSingleObject(
      @NotNull String key,
      @NotNull String value
  )
  {
    final JSONObject singleObject = new JSONObject();
    singleObject.put( key, value );
    return singleObject;
  }

  public static void configureSsl(
      HttpURLConnection connection,
      TlsPolicy tlsPolicy,
      @NotNull String url,
      ConnectionOptions connectionOptions,
      ConnectionOptions retryOptions
  ) throws IOException
  {
    // Plain HTTP connections get no TLS setup.
    if( !(connection instanceof HttpsURLConnection) )
    {
      return;
    }

    HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;

    final KeyManager kmUnwrapped = tlsPolicy.keyManager( url, connectionOptions );
    final TrustManager tmUnwrapped = tlsPolicy.trustManager( url, connectionOptions );
    // Managers from the policy are wrapped only if they are X509 ones. Otherwise an empty array is
    // passed to the SSL context for that kind.
    final TrustManager tm = tmUnwrapped instanceof X509TrustManager ? new WrappedTrustManager( tmUnwrapped ) : null;
    final KeyManager km = kmUnwrapped instanceof X509KeyManager ? new WrappedKeyManager( kmUnwrapped, retryOptions ) : null;
    final HostnameVerifier hv = tlsPolicy.hostnameVerifier( url );

    // A new SSL context and socket factory are built for every connection, so the policy's choices
    // apply per request and per URL.
    httpsConnection.setSSLSocketFactory(
        createSslContext(
            km != null ? new KeyManager[]{ km } : new KeyManager[ 0 ],
            tm != null ? new TrustManager[]{ tm } : new TrustManager[ 0 ]
        ).getSocketFactory()
    );

    // Without a verifier from the policy, the connection keeps its default hostname verification.
    if( hv != null )
    {
      httpsConnection.setHostnameVerifier( hv );
    }
  }

  @NotNull
  protected static Charset chooseCharset( @Nullable Charset preferred, @Nullable Charset fallback )
  {
    // The second argument wins when present. The constructor passes null there, so the caller's
    // charset is used, or else the platform default.
    if( fallback != null )
    {
      return fallback;
    }
    else if( preferred != null )
    {
      return preferred;
    }
    else
    {
      return Charset.defaultCharset();
    }
  }

  @Nullable
  protected static Charset charsetFromSetting( String setting )
  {
    final String charset = PropertyLookup.getString( setting, null );
    return charset != null ? parseCharset( charset ) : null;
  }

  @NotNull
  public static Charset parseCharset( @NotNull String charset )
  {
    // Blank names and unsupported charsets fall back to the platform default, and the unsupported
    // case is logged. An illegal name still throws from Charset.forName.
    if( StringUtils.isBlank( charset ) )
    {
      return Charset.defaultCharset();
    }
    else
    {
      try
      {
        return Charset.forName( charset );
      }
      catch( UnsupportedCharsetException e )
      {
        log.error( e.getMessage(), e );
        return Charset.defaultCharset();
      }
    }
  }

  protected JsonHttpClient( @Nullable Charset responseCharset, @Nullable Charset requestCharset, @NotNull TlsPolicy tlsPolicy, String... acceptTypes )
  {
    this.responseCharset = chooseCharset( responseCharset, null );
    this.requestCharset = chooseCharset( requestCharset, null );
    this.tlsPolicy = tlsPolicy;
    this.acceptTypes = Arrays.asList( acceptTypes );
  }

  public final Object get(
      @NotNull String path,
      @Nullable Class type
  )
  {
    return fetch( path, type ).value;
  }

  public final Object post(
      @NotNull String path,
      @Nullable Class type,
      @NotNull JSONObject data
  )
  {
    // post, put and patch write data as the body. With a null type, the response body is drained
    // and null is returned.
    return request( path, "POST", true, type, data ).value;
  }

  public final Object put(
      @NotNull String path,
      @Nullable Class type,
      @NotNull JSONObject data
  )
  {
    return request( path, "PUT", true, type, data ).value;
  }

  public final Object patch(
      @NotNull String path,
      @Nullable Class type,
      @NotNull JSONObject data
  )
  {
    return request( path, "PATCH", true, type, data ).value;
  }

  public final void delete(
      @NotNull String path
  )
  {
    // No type is given, so the response body is drained and discarded.
    request( path, "DELETE", false, null, null );
  }

  @NotNull
  public JsonResponse request(
      @NotNull String path,
      @NotNull String method,
      boolean doOutput,
      @Nullable Class type,
      @Nullable JSONObject data
  )
  {
    return sendRequest( path, method, doOutput, type, data );
  }

  /**
   * Hook for subclasses, called with the status and parsed JSON error body of a failed request.
   * Throwing ApiErrorException here replaces the original IOException, and the default does
   * nothing.
   */
  protected void checkResponse(
      int responseCode,
      JSONObject response
  ) throws ApiErrorException
  {
  }

  @NotNull
  private JsonResponse fetch(
      @NotNull String path,
      @Nullable Class type
  )
  {
    return request( path, "GET", false, type, null );
  }

  @NotNull
  private JsonResponse sendRequest(
      @NotNull String path,
      @NotNull String method,
      boolean doOutput,
      @Nullable Class type,
      @Nullable JSONObject data
  )
  {
    return (JsonResponse)sendWithRetries(
        path,
        method,
        doOutput,
        ( connection ) -> {
          // One timestamp per attempt names both the outgoing and incoming debug files, so they
          // can be paired.
          final long ts = System.currentTimeMillis();
          if( data != null )
          {
            // The body is written before the response is read. Because the callback runs on every
            // attempt, a retry sends the body again.
            final byte[] postData = data.toJSONString().getBytes( requestCharset );
            StreamUtils.copy( new ByteArrayInputStream( postData ), connection.getOutputStream() );
            writeDebugFile( postData, ts, "out", connection );
          }
          return readResponse( path, connection, type, ts );
        }
    );
  }

  @NotNull
  private Object sendWithRetries(
      @NotNull String path,
      @NotNull String method,
      boolean doOutput,
      RequestSender requestSender
  )
  {
    // Loops until a send returns or an exception escapes. Each pass builds a new connection and
    // new option objects, so no state from a failed attempt carries over.
    for( boolean gZipEnabled = gzipProp.getValue(); ; )
    {
      // Passed to configureSsl and handleSslFailure. Their isSet state decides whether an accepted
      // SSL failure ends in SslFailureException or another pass.
      final ConnectionOptions options = new ConnectionOptions();
      final ConnectionOptions retryOptions = new ConnectionOptions();
      final ConnectionHolder connectionHolder = createConnection( path );
      final HttpURLConnection httpConnection = connectionHolder.connection;

      httpConnection.setRequestProperty( "Content-Type", "application/json" );

      String sendMethod = method;
      // HttpURLConnection's setRequestMethod does not accept PATCH, so PATCH travels as POST with
      // an override header.
      if( "PATCH".equals( method ) )
      {
        httpConnection.setRequestProperty( "X-HTTP-Method-Override", "PATCH" );
        sendMethod = "POST";
      }

      // request headers including the connection's extra headers
      final Map requestProperties = new HashMap<>( httpConnection.getRequestProperties() );
      for( final String headerName : (Set<String>)connectionHolder.extraHeaders.keySet() )
      {
        // Extra values are appended after any value already set, so a Content-Type extra of x
        // gives [application/json, x]. The snapshot is taken before the Accept headers are added,
        // so JsonRequest's map lacks them.
        requestProperties.compute( headerName, (BiFunction<String, List, List>)( key, value ) -> {
          final List requestProperty =
              value != null
                  ? new ArrayList<>( value )
                  : new ArrayList<>();
          requestProperty.addAll( (Collection)connectionHolder.extraHeaders.get( headerName ) );
          return requestProperty;
        } );
      }

      final JsonRequest connection = new JsonRequest( this, path, httpConnection, gZipEnabled, requestProperties );
      try
      {
        // All setup happens before requestSender touches a stream, because the connection opens on
        // first stream access and its request settings are fixed after that.
        configureSsl( httpConnection, tlsPolicy, path, options, retryOptions );

        for( final String acceptType : (List<String>)acceptTypes )
        {
          httpConnection.addRequestProperty( "Accept", acceptType );
        }

        if( gZipEnabled )
        {
          httpConnection.addRequestProperty( "Accept-Encoding", "gzip" );
        }

        httpConnection.setRequestMethod( sendMethod );
        httpConnection.setDoOutput( doOutput );

        log.info( "Sending " + sendMethod + " '" + path + "'" );

        Object result = requestSender.send( connection );

        // A successful send is reported back to the policy with a null message.
        tlsPolicy.acceptsSslFailure( path, null );

        return result;
      }
      catch( RetryException e )
      {
        // A RetryException from readResponse means shouldRetry already agreed, so the loop simply
        // starts over.
        log.debug( e.getMessage() );
      }
      catch( IOException originalException )
      {
        log.debug( originalException.getMessage(), originalException );
        try
        {
          // continue starts a new attempt. Otherwise handleSslFailure either rethrows or returns,
          // and a return also leads to another pass.
          if( shouldRetry( path, connection, originalException ) )
          {
            continue;
          }

          // rethrows unless a retry is allowed
          handleSslFailure( originalException, path, tlsPolicy, options, retryOptions );
        }
        catch( IOException e2 )
        {
          // If shouldRetry itself throws, its error is only logged, and the original exception is
          // what handleSslFailure sees.
          log.debug( e2.getMessage(), e2 );

          // rethrows unless a retry is allowed
          handleSslFailure( originalException, path, tlsPolicy, options, retryOptions );
        }
      }
    }
  }

  @NotNull
  @SneakyThrows
  private JsonResponse readResponse(
      @NotNull String path,
      @NotNull HttpResponse connection,
      @Nullable Class type,
      long ts
  )
  {
    try
    {
      final InputStream responseStream = connection.getInputStream();

      final Object object;
      // With a type, the body is parsed. Without one, it is read to the end and discarded, and no
      // value is produced.
      if( type != null )
      {
        object = parseBody( responseStream, type, ts, "in", connection );
      }
      else
      {
        StreamUtils.copy( responseStream, NullOutputStream.INSTANCE );
        object = null;
      }

      final Map responseHeaders = new HashMap();
      final Map headerFields = connection.getResponseHeaders();
      // Multi-valued headers are joined with newlines and trimmed, so values a and b become
      // "a\nb".
      for( final String propertyName : (Set<String>)headerFields.keySet() )
      {
        final List items = (List)headerFields.get( propertyName );

        final StringBuilder sb = new StringBuilder();
        for( final String value : (List<String>)items )
        {
          sb.append( value ).append( "\n" );
        }
        responseHeaders.put( propertyName, sb.toString().trim() );
      }

      responseStream.close();

      // Any error stream is closed as well once the body has been read.
      final InputStream errorStream = connection.getErrorStream();
      if( errorStream != null )
      {
        errorStream.close();
      }

      // Headers are returned only with a typed result. Untyped calls get an empty map even though
      // headers were collected.
      return
          type != null
              ? new JsonResponse( object, responseHeaders )
              : new JsonResponse( null, new HashMap() );
    }
    catch( IOException originalEx )
    {
      log.debug( originalEx.getMessage(), originalEx );

      // RetryException tells sendWithRetries to start over without running its own retry check
      // again.
      if( shouldRetry( path, connection, originalEx ) )
      {
        throw new RetryException();
      }

      int responseCode = connection.getResponseCode();
      if( responseCode == HttpURLConnection.HTTP_UNAUTHORIZED )
      {
        // Access denied: rethrow the original error
        throw originalEx;
      }

      // A permanent redirect from http to https is not followed. Instead an IOException names the
      // new URL, cut at the first '?'. Unparsable URLs skip this check.
      if( responseCode == HttpURLConnection.HTTP_MOVED_PERM )
      {
        try
        {
          final String originalUrl = connection.getUrl();
          final String originalProtocol = new URL( originalUrl ).getProtocol();

          final List locationHeaders = (List)connection.getResponseHeaders().get( "Location" );
          if( locationHeaders != null && locationHeaders.size() == 1 )
          {
            final String locationHeader = (String)locationHeaders.get( 0 );
            final String locationProtocol = new URL( locationHeader ).getProtocol();

            if( originalProtocol.equalsIgnoreCase( "http" ) && locationProtocol.equalsIgnoreCase( "https" ) )
            {
              throw new IOException(
                  "The server is redirecting from HTTP to HTTPS.\n" +
                  "\n" +
                  "For security reasons, such redirects can't be followed automatically. " +
                  "Please fix your configuration to match the new URL:\n" +
                  "\n" +
                  locationHeader.split( "\\?" )[ 0 ]
              );
            }
          }
        }
        catch( MalformedURLException ignore )
        {
        }
      }

      // Without an error body, the original exception is all there is to report.
      final InputStream errorStream = connection.getErrorStream();
      if( errorStream == null )
      {
        throw originalEx;
      }

      final JSONObject json;
      try
      {
        // The error body must parse as a JSON object. Otherwise the original exception is
        // rethrown, since the parse failure says nothing about the request.
        json = Check.notNull( (JSONObject)parseBody( errorStream, JSONObject.class, ts, "err", connection ) );
      }
      catch( IOException e )
      {
        // Don't hide the original error
        throw originalEx;
      }

      // checkResponse may turn the error into an ApiErrorException. If it returns, the body is
      // logged and the original exception is rethrown.
      checkResponse( responseCode, json );

      JsonHttpClient.log.error( json.toJSONString() );

      throw originalEx;
    }
  }

  @Nullable
  @SneakyThrows
  private Object parseBody(
      InputStream responseStream,
      @Nullable Class type,
      long ts, String operation,
      HttpResponse connection
  ) throws IOException
  {
    // The whole body is buffered so it can go to the debug file and the debug log before parsing.
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    StreamUtils.copy( responseStream, bos );

    byte[] bytes = bos.toByteArray();
    Path debugFile = writeDebugFile( bytes, ts, operation, connection );

    // Decoded with the charset fixed in the constructor, whatever charset the server declares.
    String responseString = new String( bytes, responseCharset );
    if( JsonHttpClient.log.isDebugEnabled() )
    {
      JsonHttpClient.log.debug( "got following content:\n" + responseString );
    }

    if( type == null )
    {
      return null;
    }

    JSONParser parser = new JSONParser();

    Object result;
    try
    {
      result = parser.parse( responseString );
    }
    catch( ParseException e )
    {
      // The parse error names the debug file when one was written, so the raw body can be
      // inspected.
      if( debugFile != null )
      {
        throw new IOException(
            e.toString() + " (debug file: " + debugFile.toString() + ")",
            e
        );
      }

      throw new IOException( e );
    }

    // The parsed value must be an instance of type, which is checked through castOrNull.
    return Check.notNull( castOrNull( result, type ) );
  }

  @Nullable
  @SneakyThrows
  private static Path writeDebugFile( byte[] bytes, long ts, String operation, HttpResponse connection )
  {
    // Without a debug directory, no file is written and null is returned, which parseBody treats
    // as no debug file.
    if( debugDir == null )
    {
      return null;
    }

    // Names are built from the timestamp and operation, "norterex.1700.out.json" for ts 1700; on a
    // clash a temp file with a unique suffix is used.
    final String stem = "norterex." + ts + "." + operation;
    Path debugFile = PathUtils.resolve( debugDir, stem + ".json" );
    if( Files.exists( debugFile ) )
    {
      debugFile = Files.createTempFile( Paths.get( debugDir ), stem + ".", ".json" );
    }
    try ( OutputStream os = Files.newOutputStream( debugFile ) )
    {
      // Each file starts with the URL line, then the sorted headers when enabled, then the raw
      // body bytes.
      os.write( ("URL: " + connection.getUrl() + "\n").getBytes( StandardCharsets.UTF_8 ) );

      if( debugHeaders )
      {
        final Map requestProperties = connection.getRequestHeaders();

        for( String key : (List<String>)ListSorter.sortedCopy( requestProperties.keySet() ) )
        {
          os.write( ("HEADER SENT: " + key + ": " + requestProperties.get( key ) + "\n").getBytes( StandardCharsets.UTF_8 ) );
        }

        Map headerFields = connection.getResponseHeaders();

        Set<String> headerNames = new HashSet<>( headerFields.keySet() );
        ListSorter.sort( headerNames );
        for( String headerName : (List<String>)ListSorter.sortedCopy( headerNames ) )
        {
          os.write( ("HEADER RECV: " + headerName + ": " + headerFields.get( headerName ) + "\n").getBytes( StandardCharsets.UTF_8 ) );
        }
      }

      os.write( bytes );
    }
    return debugFile;
  }

  @SneakyThrows
  private static void handleSslFailure(
      IOException e,
      String url,
      TlsPolicy tlsPolicy,
      ConnectionOptions connectionOptions,
      ConnectionOptions retryOptions
  )
  {
    // Only an SSLException the policy accepts escapes rethrowing: a set connectionOptions gives
    // SslFailureException, and a set retryOptions returns so the caller loops again. Everything
    // else, including accepted failures with neither set, rethrows e.
    if( e instanceof SSLException )
    {
      if( tlsPolicy.acceptsSslFailure( url, e.getMessage() ) )
      {
        if( connectionOptions.isSet() )
        {
          throw new SslFailureException();
        }

        if( retryOptions.isSet() )
        {
          return;
        }
      }
    }
    throw e;
  }

  @Nullable
  private static Object castOrNull(
      @Nullable Object object,
      @NotNull Class type
  )
  {
    // null passes through unchanged. Anything else must be an instance of type or an IOException
    // is thrown.
    return object != null ? checkType( object, type ) : null;
  }

  private static SSLContext createSslContext( KeyManager[] keyManagers, TrustManager[] trustManagers ) throws IOException
  {
    NoSuchAlgorithmException nsae = null;
    // Protocols are tried in order, TLS then SSLv3. An unknown one moves on to the next, while a
    // key management error stops at once with only its message kept.
    for( String version : (List<String>)tlsProtocols() )
    {
      try
      {
        final SSLContext sslContext = SSLContext.getInstance( version );
        sslContext.init( keyManagers, trustManagers, null );
        return sslContext;
      }
      catch( NoSuchAlgorithmException e )
      {
        nsae = e;
      }
      catch( KeyManagementException e )
      {
        //fatal exception, not retrying
        throw new IOException( e.getMessage() );
      }
    }

    if( nsae != null )
    {
      throw new IOException( nsae );
    }

    // Reached only when the protocol list is empty.
    throw new IOException( new NoSuchAlgorithmException() );
  }

  private static List tlsProtocols()
  {
    final List versions = new ArrayList();

    versions.add( "TLS" );
    versions.add( "SSLv3" );

    return versions;
  }
}
