package norterex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * The program's client of the Bitbucket REST API. A path is resolved against the API URL, which is
 * HostingDefaults' apiUrl unless the property bitbucket.apiUrl names another; requests carry the
 * access token of the setting bitbucket.token. An answer 429 or 503 is retried up to three times.
 */
public class BitbucketClient extends JsonHttpClient
{
  public static final String TOKEN = "bitbucket.token";
  private static final int MAX_RETRIES = 3;

  private final HostingDefaults defaults;
  /**
   * The count is kept per thread, so requests running on other threads do not share one limit.
   */
  private final ThreadLocal<Integer> retries = ThreadLocal.withInitial( () -> 0 );

  public BitbucketClient( @NotNull HostingDefaults defaults )
  {
    super( StandardCharsets.UTF_8, StandardCharsets.UTF_8, new TlsPolicy(), "application/json" );
    this.defaults = defaults;
  }

  @NotNull
  @Override
  public JsonResponse request( @NotNull String path, @NotNull String method, boolean doOutput, @Nullable Class type, @Nullable JSONObject data )
  {
    // Resetting here makes MAX_RETRIES a limit for each request, not one for the client's whole
    // life.
    retries.set( 0 );
    return super.request( path, method, doOutput, type, data );
  }

  @NotNull
  @Override
  @SneakyThrows
  protected ConnectionHolder createConnection( @NotNull String path )
  {
    final String apiUrl = PropertyLookup.getString( "bitbucket.apiUrl", defaults.getApiUrl() );
    final URL url = new URL( new URL( apiUrl.endsWith( "/" ) ? apiUrl : apiUrl + "/" ), path );

    final Map extraHeaders = new HashMap();
    final String token = Settings.getInstance().getString( TOKEN );
    // Without a token, no Authorization header is sent.
    if( token != null )
    {
      extraHeaders.put( "Authorization", Collections.singletonList( "Bearer " + token ) );
    }
    return new ConnectionHolder( (HttpURLConnection)url.openConnection(), extraHeaders );
  }

  @Override
  protected boolean shouldRetry( @NotNull String url, @NotNull HttpResponse connection, @NotNull IOException e ) throws IOException
  {
    final int code = connection.getResponseCode();
    final int count = retries.get();
    // This reads as "(neither 429 nor 503) or limit reached". Other codes are never retried, and
    // the fourth failure gives up.
    if( code != 429 && code != 503 || count >= MAX_RETRIES )
    {
      return false;
    }
    retries.set( count + 1 );

    // Waits as long as the server's Retry-After asks, else a second more on each retry.
    final List retryAfter = (List)connection.getResponseHeaders().get( "Retry-After" );
    // With no usable header, the waits are 1, 2 and 3 seconds.
    long seconds = count + 1;
    try
    {
      // Only a number of seconds is understood. A date or any other text falls back to count + 1.
      seconds = retryAfter != null ? Long.parseLong( ((String)retryAfter.get( 0 )).trim() ) : seconds;
    }
    catch( NumberFormatException ignore )
    {
    }
    log.info( "Server answered " + code + " to '" + url + "', retrying in " + seconds + " s" );
    Threads.sleep( 1000 * seconds );
    return true;
  }

  /**
   * The API's error body is {"type": "error", "error": {"message": ...}}.
   */
  @Override
  protected void checkResponse( int responseCode, JSONObject response ) throws ApiErrorException
  {
    // Only error/message decides. An error body without it passes whatever responseCode is.
    final String message = (String)getValue( response, "error/message", String.class );
    if( message != null )
    {
      throw new ApiErrorException( message );
    }
  }
}
