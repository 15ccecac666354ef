package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One sent request and its answer as JsonHttpClient reads them.
 */
public interface HttpResponse
{
  /**
   * The URL the request was sent to.
   */
  @NotNull
  String getUrl();

  /**
   * Reading the code may be what sends the request, so it can fail with an IOException.
   */
  int getResponseCode() throws IOException;

  @NotNull
  InputStream getInputStream() throws IOException;

  /**
   * Null when the server sent no error body.
   */
  @Nullable
  InputStream getErrorStream() throws IOException;

  /**
   * Header name to the list of its values, names matched ignoring case; the status line is left
   * out.
   */
  @NotNull
  Map getResponseHeaders();

  /**
   * Header name to the list of its values as they were sent.
   */
  @NotNull
  Map getRequestHeaders();
}
