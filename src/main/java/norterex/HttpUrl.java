package norterex;

import java.net.URISyntaxException;

import org.eclipse.jgit.transport.URIish;
import org.jetbrains.annotations.NotNull;

/**
 * Placeholder of the repository-configuration area's HttpUrl, holding only what the connection
 * check calls: the URL of a remote repository and its display name.
 */
public final class HttpUrl extends URIish {
  private HttpUrl(@NotNull String url) throws URISyntaxException {
    super(url);
  }

  @NotNull
  public static HttpUrl parse(@NotNull String url) throws URISyntaxException {
    return new HttpUrl(url);
  }

  /**
   * The URL without its password.
   */
  @NotNull
  public String getDisplayName() {
    return toString();
  }
}
